/*
 * Drives the animated edit bar shown over a paged grid of app icons. expand shrinks the pager to
 * 92%, slides the action row down into view and fades the menu and share views out, and collapse
 * plays the reverse. While the bar is open, showPager pushes the pager down by actionOffset to
 * reveal the chosen action, and hidePager, collapsePager, resetPager and removeApp bring it back
 * to 0. bindViews must run before the animation methods, which read the lateinit views and the
 * items list it fills. One shared instance holds currentIndex, expanded and hitRect, and reports
 * the start of expand and the end of collapse through statusListener.
 */
package com.elrerel.multiple.service.MultiService.skapps.business

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Rect
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.callback.ActionCallback
import com.elrerel.multiple.service.MultiService.skapps.items.ItemWrapper
import com.elrerel.multiple.service.MultiService.skapps.util.DimenUtils
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.DragGridView

class ActionBarController {

    /**
     * Must be assigned before expand or collapse, because expand calls onFailure as it starts and
     * collapse calls onSuccess once its animation ends.
     */
    lateinit var statusListener: ActionCallback

    /**
     * Filled by bindViews, and a helper's position in this list is the action index that
     * selectAction and showPager take.
     */
    val items = ArrayList<ItemViewHelper>()
    private lateinit var viewPager: ViewPager
    private lateinit var actionView: View
    private lateinit var share: View
    private lateinit var menu: View

    var bitmap: Bitmap? = null
    /**
     * Filled from the grid's visible child rects on the first expand only, and later expands keep
     * the stored value while it is non-null.
     */
    var rects: SparseArray<Rect>? = null
    /**
     * Index into items of the highlighted action. It starts at 0 and is not range-checked, so with
     * three items any value above 2 throws on the next items lookup.
     */
    private var currentIndex = 0
    /**
     * Bounds of actionView in its parent's coordinates, taken again at the end of expand,
     * showPager and hidePager.
     */
    val hitRect = Rect()
    /**
     * True from the start of expand until the collapse animation ends.
     */
    var expanded = false

    fun bindViews(viewpager: ViewPager, rootView: ViewGroup, menu: View,share : View) {
        this.menu = menu
        this.share = share
        viewPager = viewpager
        actionView = rootView

        val delRootView = actionView.findViewById<View>(R.id.action_uninstall_root)
        val delIcon = actionView.findViewById<View>(R.id.action_uninstall_icon)
        val delName = actionView.findViewById<View>(R.id.action_uninstall_name)

        val renameRootView = actionView.findViewById<View>(R.id.action_rename_root)
        val renameIcon = actionView.findViewById<View>(R.id.action_rename_icon)
        val renameName = actionView.findViewById<View>(R.id.action_rename_name)

        val shortcutRootView = actionView.findViewById<View>(R.id.action_shortcut_root)
        val shortcutIcon = actionView.findViewById<View>(R.id.action_shortcut_icon)
        val shortcutName = actionView.findViewById<View>(R.id.action_shortcut_name)

        // Clearing first keeps a second bind from adding more items. The add order fixes the
        // indices used by selectAction and showPager: 0 shortcut, 1 rename, 2 uninstall.
        items.clear()
        items.add(ItemViewHelper(shortcutRootView, shortcutIcon, shortcutName))
        items.add(ItemViewHelper(renameRootView, renameIcon, renameName))
        items.add(ItemViewHelper(delRootView, delIcon, delName))

    }

    /**
     * Moves the highlight from the old index to the new one, and passing the current index does
     * nothing, so this never clears the highlight.
     */
    fun selectAction(position: Int) {
        if (position != currentIndex) {
            val last = currentIndex
            currentIndex = position
            items[last].setSelected(false)
            items[currentIndex].setSelected(true)
        }
    }

    /**
     * Selects the action, then moves the pager from 0 (not from its current offset) to
     * actionOffset over 300 ms. It sets the dragged icon's alpha to 0 at the start and refreshes
     * the item rects and hitRect once the motion stops.
     */
    fun showPager(action: Int) {
        currentIndex = action
        val translation = ObjectAnimator.ofFloat(viewPager, "translationY",
                0f, actionOffset)
        items[action].setSelected(true)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 300
        animatorSet.playTogether(translation)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                setGridAlpha(currentGridView, 0f)
            }

            override fun onAnimationEnd(animation: Animator) {
                items.forEach { it.updateRect() }
                actionView.getHitRect(hitRect)
            }
        })
        animatorSet.start()
    }

    /**
     * Reverse of showPager, which deselects the current action, moves the pager from actionOffset
     * back to 0 and sets the dragged icon's alpha to 0.2 as it starts.
     */
    fun hidePager() {
        val translation = ObjectAnimator.ofFloat(viewPager, "translationY",
                actionOffset, 0f)
        items[currentIndex].setSelected(false)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 300
        animatorSet.playTogether(translation)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                setGridAlpha(currentGridView, 0.2f)
            }

            override fun onAnimationEnd(animation: Animator?) {
                items.forEach { it.updateRect() }
                actionView.getHitRect(hitRect)
            }
        })
        animatorSet.start()
    }

    /**
     * Slides actionView from where it is up to -actionHeight while shifting the pager by offset
     * from its current position, then hides the bar. For example, with the pager at 40 px and an
     * offset of 40, it ends at 80 px.
     */
    fun slideActions(offset: Int) {
        val translation = ObjectAnimator.ofFloat(actionView, "translationY",
                actionView.translationY, -actionHeight)
        items[currentIndex].setSelected(false)
        val pagerTranslation = ObjectAnimator.ofFloat(viewPager, "translationY",
                viewPager.translationY, viewPager.translationY + offset)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 300
        animatorSet.playTogether(translation, pagerTranslation)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                actionView.visibility = View.INVISIBLE
            }
        })
        animatorSet.start()
    }

    /**
     * Returns the pager to 0 from wherever it is and deselects the current action without moving
     * actionView.
     */
    fun collapsePager() {
        val animatorSet = AnimatorSet()
        animatorSet.duration = 300
        val pagerTranslation = ObjectAnimator.ofFloat(viewPager, "translationY",
            viewPager.translationY, 0f)
        items[currentIndex].setSelected(false)
        animatorSet.playTogether(pagerTranslation)
        animatorSet.start()
    }

    /**
     * Undoes expand by running all five animators together for 300 ms. When they end, the bar is
     * hidden, the current page's grid leaves editing mode and statusListener gets onSuccess.
     */
    fun collapse() {
        val translation = ObjectAnimator.ofFloat(actionView, "translationY",
                0f, -actionHeight)
        translation.interpolator = AccelerateInterpolator()
        val scalePagerX = ObjectAnimator.ofFloat(viewPager, "scaleX",
                0.92f, 1f)
        val scalePagerY = ObjectAnimator.ofFloat(viewPager, "scaleY",
                0.92f, 1f)
        val menuAlpha = ObjectAnimator.ofFloat(menu, "alpha",
                0f, 1f)
        val shareAlpha = ObjectAnimator.ofFloat(share, "alpha",
            0f, 1f)
        val animatorSet = AnimatorSet()
        animatorSet.play(scalePagerX).with(scalePagerY).with(translation).with(menuAlpha).with(
                shareAlpha)
        animatorSet.duration = 300
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                expanded = false
                actionView.visibility = View.INVISIBLE
                (viewPager.findViewWithTag(viewPager.currentItem) as DragGridView).finishEditing()
                statusListener.onSuccess()
            }
        })
        animatorSet.start()
    }

    /**
     * Looks up the grid on the current page by its page-index tag, and does so afresh on each
     * read.
     */
    private val currentGridView: DragGridView
        get() = viewPager.findViewWithTag<View>(viewPager.currentItem) as DragGridView

    /**
     * Calls statusListener.onFailure before any motion, then slides the bar from -actionHeight
     * down to 0 while the pager shrinks to 0.92 and menu and share fade out.
     */
    fun expand(grid: DragGridView) {
        statusListener.onFailure()
        expanded = true
        val translation = ObjectAnimator.ofFloat(actionView, "translationY", -actionHeight, 0f)

        translation.interpolator = DecelerateInterpolator()
        val scalePagerX = ObjectAnimator.ofFloat(viewPager, "scaleX",
                1f, 0.92f)
        val scalePagerY = ObjectAnimator.ofFloat(viewPager, "scaleY",
                1f, 0.92f)
        val menuAlpha = ObjectAnimator.ofFloat(menu, "alpha",
            1f, 0f)
        val shareAlpha = ObjectAnimator.ofFloat(share, "alpha",
            1f, 0f)
        val animatorSet = AnimatorSet()
        animatorSet.play(scalePagerX).with(scalePagerY).with(translation).with(menuAlpha).with(shareAlpha)
        animatorSet.duration = 300
        animatorSet.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationStart(animation: Animator) {
                // Measured only on the first expand, so a grid passed to a later call does not
                // replace the stored rects.
                if (rects == null)
                    rects = grid.getChildVisibleRect()
                // Made visible at the start so that the bar can be seen while it slides in.
                actionView.visibility = View.VISIBLE
            }
            override fun onAnimationEnd(animation: Animator) {
                actionView.getHitRect(hitRect)
                items.forEach { it.updateRect() }
            }
        })
        animatorSet.start()
    }

    fun setGridAlpha(gridView: DragGridView, alpha: Float) {
        val view = gridView.findDragView()
        // The dragged view may be absent, and in that case nothing changes.
        view?.alpha = alpha
    }

    /**
     * Removes (uninstalls) the item; the pager animation is started but not waited on.
     */
    fun removeApp(appItem: ItemWrapper) {
        // Editing is switched off first, and the pager motion runs alongside the removal from
        // AppListManager rather than before it.
        currentGridView.setEditing(false)
        val translation = ObjectAnimator.ofFloat(viewPager, "translationY",
                viewPager.translationY, 0f)
        translation.duration = 300
        translation.start()
        AppListManager.removeItem(appItem)
    }

    /**
     * Same steps as removeApp but without removing any item.
     */
    fun resetPager() {
        currentGridView.setEditing(false)
        val translation = ObjectAnimator.ofFloat(viewPager, "translationY",
                viewPager.translationY, 0f)
        translation.duration = 300
        translation.start()
    }

    companion object {
        /**
         * 55 dp and 40 dp are converted to pixels once, when the companion is first used, so
         * App.instance must already exist by then.
         */
        val actionHeight = DimenUtils.dpToPx(App.instance.applicationContext, 55f).toFloat()
        val actionOffset = DimenUtils.dpToPx(App.instance.applicationContext, 40f).toFloat()
        /**
         * Created on first access, and by default lazy initializes under synchronization, so every
         * caller shares one controller.
         */
        val instance: ActionBarController by lazy { ActionBarController() }
    }

}
