/*
 * Splits the app list from AppListManager into pages of twelve, three rows of four, and makes one
 * DragGridView per page, each with its own AppGridAdapter over a copy of its slice. Page views and
 * grid adapters are kept in SparseArrays keyed by page index. Clicks and long clicks on a grid are
 * forwarded to AppListManager.eventListener with the page index and the cell position. Because
 * getItemPosition always answers POSITION_NONE, every page is rebuilt whenever the data set
 * changes.
 */
package com.elrerel.multiple.service.MultiService.skapps.adapter

import android.support.v4.view.PagerAdapter
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.items.ItemWrapper
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.DragGridView
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.StableIdAdapter

class AppPagerAdapter : PagerAdapter(){

    companion object {
        private const val ROWS = 3
        private const val COLUMNS = 4
        const val SIZE = ROWS * COLUMNS
    }
    private var pageViews = SparseArray<DragGridView>()
    /**
     * Read once when the adapter is built; every page slice is taken from this list.
     */
    private val apps:List<ItemWrapper> = AppListManager.appItems
    private val gridAdapters = SparseArray<StableIdAdapter<*>>()
    private val inflater = LayoutInflater.from(App.instance)

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view==obj
    }

    override fun getCount(): Int {
        // Ceiling division: full pages plus one more when there is a remainder. With 25 apps it is
        // 25/12 = 2 plus (1 + 11)/12 = 1, so 3 pages; with 24 it is 2 + 11/12 = 2; with 0 it is 0.
        return apps.size / SIZE + (apps.size % SIZE + (SIZE - 1)) / SIZE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pageView = inflater.inflate(R.layout.item_grid, container, false) as DragGridView
        pageViews.put(position,pageView)

        // Page p takes indices p*12 up to min((p+1)*12, size), copied into a new ArrayList so the
        // grid adapter's edits do not write through to apps; with 25 apps, page 2 holds only index
        // 24.
        val subList = ArrayList<ItemWrapper>(apps.subList(position * SIZE,Math.min((position + 1) * SIZE,apps.size)))

        val pageAdapter = AppGridAdapter(subList, COLUMNS,position)

        pageView.setOnItemClickListener(PageItemClickListener(position))
        pageView.setOnItemLongClickListener(PageItemLongClickListener(position))

        pageView.adapter = pageAdapter
        pageView.tag = position

        gridAdapters.put(position, pageAdapter)

        container.addView(pageView)
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE
    }


    /**
     * Keeps the page index, since the AdapterView position counts only cells within that page.
     */
    private class PageItemClickListener(private val position: Int) : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val listener = AppListManager.eventListener
            listener.onItemClick(this.position, parent, view, position)
        }
    }

    private class PageItemLongClickListener(private val position: Int) : AdapterView.OnItemLongClickListener {

        override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
            val listener = AppListManager.eventListener
            listener.onItemLongClick(this.position, parent, view, position)
            // Returning true consumes the long click, so no normal click follows it.
            return true
        }
    }
}
