/*
 * Shows a full-screen, four-column grid of the apps from AppListManager.appsInstalledOutside for
 * the user to tick, with a running selected-of-total count in the title. Everything is built in
 * the constructor through initViews, so the views exist before onCreate, which only sets up
 * cancelling. The checked flags live on the shared LocalAppInfo objects, so cancel, back and the
 * negative button clear them, and a confirmed selection clears the ticks it hands over.
 * setSelectListener must be called before a confirm with ticked apps, and setWaiting locks the
 * dialog while the caller works.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.adapter.AppListAdapter
import com.elrerel.multiple.service.MultiService.skapps.adapter.CheckStateListener
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.items.LocalAppInfo
import com.elrerel.multiple.service.MultiService.skapps.util.DimenUtils

class AddAppDialog(context: Context) : BaseDialog(context) {
    private lateinit var recycleView: RecyclerView
    lateinit var localApps: List<LocalAppInfo>
    private lateinit var waitLayout: ViewGroup
    private lateinit var buttonsLayout: ViewGroup

    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button
    private lateinit var title: TextView
    private var totalCount: Int = 0
    private var selectedCount: Int = 0
    private lateinit var selectListener: SelectListener
    /**
     * While true, dispatchTouchEvent swallows every touch and onBackPressed does nothing.
     */
    private var busy: Boolean = false
    private lateinit var adapter: AppListAdapter

    init {
        initViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        // Handles a cancel such as a touch outside the dialog, clearing the ticks so they don't
        // feed the next dialog's starting count.
        setOnCancelListener { for (app in localApps) app.checked = false }
    }

    override fun onBackPressed() {
        if (!busy) {
            // Set before dismissing so that a repeated back press during dismissal is ignored.
            busy = true
            for (app in localApps) {
                app.checked = false
            }
            dismiss()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning true reports the event as handled without passing it to any view, so the
        // buttons and the grid ignore input while busy.
        return if (busy) true else super.dispatchTouchEvent(ev)
    }

    fun setWaiting(waiting: Boolean) {
        // busy changes only while the dialog is showing; before show() a call just affects the
        // wait layout and the cancel flags.
        if (isShowing()) busy = waiting
        if (waiting) {
            waitLayout.visibility = View.VISIBLE
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
    }

    fun initViews() {
        setContentView(R.layout.dialog_add_app)

        recycleView = findViewById(R.id.recycleView)
        positiveButton = findViewById(R.id.btn_positive)
        negativeButton = findViewById(R.id.btn_negative)
        title = findViewById(R.id.tv_dialog_title)
        waitLayout = findViewById(R.id.ll_waiting)
        buttonsLayout = findViewById(R.id.ll_buttons)
        localApps = AppListManager.appsInstalledOutside
        adapter =
            AppListAdapter(context, localApps)
        adapter.listener = object : CheckStateListener {
            // total comes from the adapter; each tick or untick moves selectedCount by one, e.g. 2
            // of 30 becomes 3 of 30 on a new tick.
            override fun onCheckStateChanged(checked: Boolean, total: Int) {
                if (checked) {
                    selectedCount++
                } else {
                    selectedCount--
                }
                title.text = context.getString(
                    R.string.select_app_count,
                    selectedCount,
                    total
                )
            }
        }
        recycleView.adapter = adapter
        val layoutManager = GridLayoutManager(context, 4)
        recycleView.layoutManager = layoutManager
        // A 0.5 dp width, converted to pixels, serves both as the gap between cells and as the
        // width of the light grey divider lines.
        val width: Int = DimenUtils.dpToPx(context, 0.5f)
        val decoration: GridSpacingDecoration = GridSpacingDecoration(
            context, width, Color.parseColor("#ECECEC")
        )
        recycleView.addItemDecoration(decoration)
        negativeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                for (app in localApps) {
                    app.checked = false
                }
                dismiss()
            }
        })
        positiveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Collects the ticked apps; with none ticked the dialog just closes, otherwise the
                // dialog is not dismissed here.
                val apps: MutableList<LocalAppInfo> = ArrayList()
                for (app in localApps) {
                    if (app.checked) {
                        apps.add(app)
                    }
                }
                if (apps.isEmpty()) {
                    dismiss()
                } else {
                    // Throws UninitializedPropertyAccessException if setSelectListener was never
                    // called.
                    selectListener.onSelect(apps)
                    for (app in apps) {
                        app.checked = false
                    }
                }
            }
        })
        totalCount = localApps.size
        // The starting count comes from ticks already on the shared LocalAppInfo objects, e.g. 1
        // left ticked of 12 puts 1 and 12 into the title string.
        selectedCount = 0
        for (localApp in localApps) {
            if (localApp.checked) {
                selectedCount++
            }
        }
        title.text = context.getString(
            R.string.select_app_count,
            selectedCount,
            totalCount
        )
    }

    fun setSelectListener(listener: SelectListener) {
        selectListener = listener
    }

    interface SelectListener {
        fun onSelect(apps: List<LocalAppInfo>)
    }

    companion object {
        private val itemSize: Int = DimenUtils.dpToPx(App.instance.applicationContext, 100.0f)
    }
}
