/*
 * Draws thin lines of one colour between the cells of a RecyclerView grid and reserves room for
 * them. getItemOffsets leaves a gap of spacing pixels to the right of and below each item, and
 * also above items in the first row. onDraw paints rectangles of that width into those gaps with
 * the shared paint, horizontal strips first, then vertical. The row and column tests depend on the
 * span count read from a GridLayoutManager or StaggeredGridLayoutManager. Any other layout manager
 * yields -1, which gives every item the default right-and-bottom gap.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

class GridSpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Width in pixels of each gap and line; stays 1 when only the context is given, with paint
     * left at its default colour.
     */
    private var spacing = 1
    private var paint = Paint()

    constructor(context: Context, spacing: Int, color: Int) : this(context) {
        this.spacing = spacing
        paint = Paint()
        paint.setColor(color)
    }

    /**
     * ItemDecoration.onDraw runs before the children are drawn, so the lines sit beneath the
     * items.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawHorizontalDividers(c, parent)
        drawVerticalDividers(c, parent)
    }

    private fun getSpanCount(parent: RecyclerView): Int {
        // 列数
        var spanCount = -1
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            spanCount = layoutManager.spanCount
        } else if (layoutManager is StaggeredGridLayoutManager) {
            spanCount = layoutManager.spanCount
        }
        return spanCount
    }

    fun drawHorizontalDividers(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        val spanCount = getSpanCount(parent)
        for (i in 0 until childCount) {
            // i is the index among the currently attached children, not the adapter position.
            val child = parent.getChildAt(i)
            val params =
                child.layoutParams as RecyclerView.LayoutParams
            val left: Int = child.left - params.leftMargin
            // Extending the strip right by spacing covers the corner where it meets the vertical
            // strip beside the child.
            val right: Int = child.right + params.rightMargin + spacing
            var top: Int = child.bottom + params.bottomMargin
            var bottom: Int = top + spacing
            c.drawRect(
                left.toFloat(),
                top.toFloat(),
                right.toFloat(),
                bottom.toFloat(),
                paint
            )
            // For the first spanCount attached children of a grid, this also draws a strip across
            // the top of the RecyclerView, matching the top offset given to the first row.
            if (isFirstRow(parent, i, spanCount)) {
                top = 0
                bottom = top + spacing
                c.drawRect(
                    left.toFloat(),
                    top.toFloat(),
                    right.toFloat(),
                    bottom.toFloat(),
                    paint
                )
            }
        }
    }

    fun drawVerticalDividers(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params =
                child.layoutParams as RecyclerView.LayoutParams
            val top: Int = child.top - params.topMargin
            val bottom: Int = child.bottom + params.bottomMargin
            // The strip sits in the right-hand gap, spanning the child's height plus margins; the
            // horizontal strips fill the corners.
            var left: Int = child.right + params.rightMargin
            var right: Int = left + spacing
            c.drawRect(
                left.toFloat(),
                top.toFloat(),
                right.toFloat(),
                bottom.toFloat(),
                paint
            )
        }
    }

    private fun isLastColumn(
        parent: RecyclerView,
        pos: Int,
        spanCount: Int,
        childCount: Int
    ): Boolean {
        var pos = pos
        var childCount = childCount
        val layoutManager = parent.layoutManager
        // For example, with spanCount 4, positions 3, 7 and 11 give (pos+1) % 4 == 0, the last
        // cell of each row.
        if (layoutManager is GridLayoutManager) {
            pos += 1
            return pos % spanCount == 0
        } else if (layoutManager is StaggeredGridLayoutManager) {
            val orientation = layoutManager.orientation
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                pos += 1
                return pos % spanCount == 0
            } else {
                // In a horizontal staggered grid, rounding childCount down to a multiple of
                // spanCount marks the items past the last full group.
                childCount = childCount - childCount % spanCount
                return pos >= childCount
            }
        }
        return false
    }

    private fun isLastRow(
        parent: RecyclerView,
        pos: Int,
        spanCount: Int,
        childCount: Int
    ): Boolean {
        var childCount = childCount
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            // For example, 10 items with spanCount 4 give 10 - 10 % 4 = 8, so positions 8 and 9
            // are the last row.
            childCount = childCount - childCount % spanCount
            return pos >= childCount
        } else if (layoutManager is StaggeredGridLayoutManager) {
            val orientation = layoutManager.orientation
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                childCount = childCount - childCount % spanCount
                return pos >= childCount
            } else {
                return (pos + 1) % spanCount == 0
            }
        }
        return false
    }

    private fun isFirstRow(parent: RecyclerView, pos: Int, spanCount: Int): Boolean {
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            // Only grid layouts have a first row here, namely positions 0 to spanCount-1.
            return pos < spanCount
        }
        return false
    }

    /**
     * Uses the overload that receives the adapter position directly. The checks run in order, so a
     * first-row item gets first-row offsets even if it also ends a column.
     */
    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        val pos = itemPosition
        // 获取列数
        val spanCount = getSpanCount(parent)
        // Requires an adapter; its total drives the last-row and last-column tests.
        val childCount = parent.adapter!!.itemCount
        if (isFirstRow(parent, pos, spanCount)) {
            // Indexed assignment calls Rect.set(left, top, right, bottom), so first-row items get
            // a gap above, to the right and below.
            outRect[0, spacing, spacing] = spacing
        } else if (isLastRow(parent, pos, spanCount, childCount)) {
            outRect[0, 0, spacing] = spacing
        } else if (isLastColumn(parent, pos, spanCount, childCount)) {
            // Last-column items get only a bottom gap, so nothing is reserved past the right edge.
            outRect[0, 0, 0] = spacing
        } else {
            outRect[0, 0, spacing] = spacing
        }
    }
}
