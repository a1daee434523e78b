/*
 * Shows a full-screen transparent popup that carries an app icon while it is dragged, tests it
 * against the action bar's item rectangles, and runs the chosen action on release. startDrag must
 * come first, because it sets the start translation and touch offsets that onDragMove reads.
 * onDragMove keeps targetIndex and hovering in step with ActionBarController, and handleRelease
 * reads them. animateBackTo returns the icon to a rectangle and undoes the scale-up from
 * startDrag.
 */
package com.elrerel.multiple.service.MultiService.skapps.view.gridview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.business.ActionBarController
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.events.AnalyticsLogger
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.items.ItemWrapper
import com.elrerel.multiple.service.MultiService.skapps.util.DimenUtils
import com.elrerel.multiple.service.MultiService.skapps.view.explosion.ExplosionField

import java.io.File

class DragPopupWindow(private val context: Context, cellDrawable: BitmapDrawable, private val appItemWrapper: ItemWrapper, private var page: Int) : PopupWindow(context) {

    private val itemInfo: AppItem = appItemWrapper.appItem

    /**
     * Index of the action-bar item under the icon's center, or -1 when there is none;
     * handleRelease maps 0, 1 and 2 to shortcut, rename and uninstall.
     */
    private var targetIndex = -1

    private var startX = 0F
    private var startY = 0F
    /**
     * Subtracted from each raw touch position, so a raw position equal to this value leaves the
     * icon at its start translation.
     */
    private var touchOffsetX = 0F
    private var touchOffsetY = 0F
    /**
     * True once the icon's center has landed on an action item, and stays true until the icon
     * leaves the action bar again.
     */
    private var hovering = false
    /**
     * Set by the uninstall button, so repeated taps neither remove the app again nor stack extra
     * explosion views.
     */
    var isUninstalling: Boolean = false

    /**
     * Looked up from contentView on first use, so none of these can be read before init assigns
     * the inflated layout.
     */
    val dragImageView by lazy {
        contentView.findViewById<ImageView>(R.id.img_drag)
    }
    val deleteImageView by lazy {
        contentView.findViewById<ImageView>(R.id.img_icon_delete)
    }
    val deleteTips by lazy {
        contentView.findViewById<TextView>(R.id.tv_delete_tips)
    }
    val deleteRoot by lazy {
        contentView.findViewById<View>(R.id.ll_delete_view)
    }

    init {
        // The popup is full-screen, unclipped and transparent, so the icon can be drawn anywhere
        // over the screen.
        isClippingEnabled = false
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        contentView = LayoutInflater.from(context)
                .inflate(R.layout.layout_pop_window_drag, null)

        contentView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            ActionBarController.instance.resetPager()
            dismiss()
        }
        contentView.findViewById<View>(R.id.btn_uninstall).setOnClickListener {
            if (!isUninstalling) {
                isUninstalling = true
                // Removes the app first, then plays the explosion over the delete icon and closes
                // the popup when the animation ends.
                ActionBarController.instance.removeApp(appItemWrapper)
                val explosionField = ExplosionField(context)
                explosionField.setAnimatorListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        dismiss()
                    }
                })
                (contentView as ViewGroup).addView(explosionField,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                explosionField.explode(deleteImageView)
            }
        }
        dragImageView.setImageDrawable(cellDrawable)
    }

    fun getContext(): Context {
        return context
    }

    fun getAppItem(): ItemWrapper {
        return appItemWrapper
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
    }

    fun onDragMove(event: MotionEvent) {
        // move the image
        dragImageView.translationX = startX + event.rawX - touchOffsetX
        dragImageView.translationY = startY + event.rawY - touchOffsetY

        // The hit rect is in the parent's frame and includes the translation just set, so it
        // follows the moved icon.
        val cellBound = Rect()
        dragImageView.getHitRect(cellBound)

        val actionBarBound = ActionBarController.instance.hitRect

        // Leaving the action bar after hovering clears the target and hides the pager; otherwise
        // the icon's center is tested against each action item.
        if (!Rect.intersects(actionBarBound, cellBound) && hovering) {
            // drag back
            targetIndex = -1
            hovering = false
            ActionBarController.instance.hidePager()
        } else {
            // find the hit item
            var hitItemIndex = ActionBarController.instance.items
                    .indexOfFirst { it.rect.contains(cellBound.centerX(), cellBound.centerY()) }
            // With no item under the center, hovering and targetIndex keep their previous values.
            if (hitItemIndex == -1) {
                return
            }

            // hit new item
            if (hovering) {
                ActionBarController.instance.selectAction(hitItemIndex)
            } else {
                hovering = true
                ActionBarController.instance.showPager(hitItemIndex)
            }

            targetIndex = hitItemIndex
        }
    }

    /**
     * Returns true only when the uninstall panel is shown; shortcut, rename and having no target
     * all return false.
     */
    fun handleRelease(): Boolean {
        if (hovering) {
            if (targetIndex == 2) {
                AnalyticsLogger.logShown("show_uninstall")
                showDeleteView()
                return true
            } else if (targetIndex == 1) {
                AnalyticsLogger.logShown("show_rename")
                renameApp()
            } else if (targetIndex == 0) {
                AnalyticsLogger.logShown("show_shortcut")
                createShortcut()
            }
        }
        return false
    }

    private fun createShortcut() {
        AppListManager.eventListener.onCreateShortcut(itemInfo)
        ActionBarController.instance.collapsePager()
    }

    private fun renameApp() {
        ActionBarController.instance.collapsePager()
        AppListManager.eventListener.onRename(itemInfo, page)
    }

    fun showDeleteView() {
        deleteRoot.visibility = View.VISIBLE
        dragImageView.visibility = View.INVISIBLE

        deleteTips.text = context.getString(R.string.uninstall, itemInfo.name)

        // Icon choice: an in-memory drawable comes first, a null or empty path falls back to the
        // default image, and otherwise Glide loads the file with the default as placeholder and
        // error image.
        when {
            itemInfo.icon != null -> deleteImageView.setImageDrawable(itemInfo.icon)
            itemInfo.iconPath.isNullOrEmpty() -> deleteImageView.setImageResource(R.mipmap.ic_icon_default)
            else -> Glide.with(App.instance)
                    .load(File(itemInfo.iconPath))
                    .apply(RequestOptions.placeholderOf(R.mipmap.ic_icon_default).error(R.mipmap.ic_icon_default))
                    .into(deleteImageView)
        }

        ActionBarController.instance.slideActions(deleteRoot.findViewById<View>(R.id.ll_delete).height)
    }

    /**
     * Shows the popup at the window's top-left, then places the icon over dragView and scales it
     * up.
     */
    fun startDrag(dragView: View, touchOffsetX: Float, touchOffsetY: Float) {
        // No gravity at (0,0) anchors the popup at the top-left of the window.
        showAtLocation(dragView, Gravity.NO_GRAVITY, 0, 0)

        val rect = Rect()
        dragView.getGlobalVisibleRect(rect)

        this.touchOffsetX = touchOffsetX
        this.touchOffsetY = touchOffsetY
        this.startX = rect.left.toFloat()
        // The status-bar height is subtracted here and added back in animateBackTo, so both
        // methods work in the same frame.
        this.startY = rect.top.toFloat() - DimenUtils.getStatusBarHeight(true)

        dragImageView.translationX = startX
        dragImageView.translationY = startY

        playScaleUp()
    }

    fun animateBackTo(rect: Rect, listener: Animator.AnimatorListener) {
        val dragRect = Rect()
        dragImageView.getHitRect(dragRect)
        dragRect.offset(0, DimenUtils.getStatusBarHeight(true).toInt())

        val drawableX = dragRect.centerX()
        val drawableY = dragRect.centerY()
        // Example: a shifted center of (200, 400) and a target center of (260, 380) give offsets
        // of 60 and -20.
        val offsetX = rect.centerX() - drawableX
        val offsetY = rect.centerY() - drawableY

        playMoveAnimation(dragImageView.translationX, dragImageView.translationX + offsetX,
                dragImageView.translationY, dragImageView.translationY + offsetY,
                listener)
    }

    /**
     * Grows the icon to 1.1 over 300 ms; playMoveAnimation shrinks it from 1.1 back to 1.
     */
    private fun playScaleUp() {
        if (contentView != null) {
            val scaleXAnimator = ObjectAnimator.ofFloat(dragImageView, "scaleX", 1F, 1.1F)
            val scaleYAnimator = ObjectAnimator.ofFloat(dragImageView, "scaleY", 1F, 1.1F)
            val set = AnimatorSet()
            set.duration = 300
            set.play(scaleXAnimator).with(scaleYAnimator)
            set.start()
        }
    }

    /**
     * All four animators run together for 300 ms, and the listener is attached only inside this
     * branch.
     */
    private fun playMoveAnimation(fromX: Float, toX: Float, fromY: Float, toY: Float, listener: Animator.AnimatorListener) {
        if (contentView != null) {
            val set = AnimatorSet()
            val scaleXAnimator = ObjectAnimator.ofFloat(dragImageView, "scaleX", 1.1F, 1F)
            val scaleYAnimator = ObjectAnimator.ofFloat(dragImageView, "scaleY", 1.1F, 1F)
            val translationXAnimator = ObjectAnimator.ofFloat(dragImageView, "translationX", fromX, toX)
            val translationYAnimator = ObjectAnimator.ofFloat(dragImageView, "translationY", fromY, toY)

            set.duration = 300
            set.play(scaleXAnimator).with(scaleYAnimator)
                    .with(translationXAnimator).with(translationYAnimator)
            set.addListener(listener)
            set.start()
        }
    }

    companion object {
    }
}
