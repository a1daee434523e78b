/*
 * Shows a two-page guide in a ViewPager and, when the user finishes it, records that they are no
 * longer a new user. onCreate gives the pager an inner adapter that inflates a plain page at index
 * 0 and a last page with a confirm button at index 1. That button and the close button both call
 * completeGuide, which writes the preference and then finishes the activity. The back key is
 * swallowed, so back does not close the guide.
 */
package com.elrerel.multiple.service.MultiService.skapps.guide

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore

class UserGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        val viewPager = findViewById<ViewPager>(R.id.viewpager_guide)
        viewPager.adapter = GuidePagerAdapter()
        findViewById<TextView>(R.id.btn_close).setOnClickListener {
            completeGuide()
        }
        findViewById<ViewPager>(R.id.viewpager_guide).addOnPageChangeListener(PageChangeListener())
    }

    /**
     * Writes is_new_user as false before finish(), so the flag is already stored when the activity
     * closes.
     */
    fun completeGuide() {
        PreferenceStore.putBoolean("is_new_user", false)
        finish()
    }

    /**
     * No call to super, so back does nothing and the guide stays open.
     */
    override fun onBackPressed() {
    }

    inner class GuidePagerAdapter : PagerAdapter() {
        private val layoutInflater = LayoutInflater.from(this@UserGuideActivity)

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            return 2
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view: View
            // getCount is 2, so count - 1 is 1: position 1 gets the last layout with its button,
            // and position 0 gets the plain layout.
            if (count - 1 == position) {
                view = layoutInflater.inflate(R.layout.pager_item_guide_last, container, false)
                view.findViewById<View>(R.id.btn_positive).setOnClickListener {
                    this@UserGuideActivity.completeGuide()
                }
            }
            else {
                view = layoutInflater.inflate(R.layout.pager_item_guide, container, false)
            }

            // The view itself is the page key: isViewFromObject matches it by equality, and
            // destroyItem casts it back to remove it.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
