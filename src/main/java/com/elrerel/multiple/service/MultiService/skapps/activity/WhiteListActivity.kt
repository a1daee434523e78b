/*
 * Lists apps through WhiteListAdapter and saves the shared AppListManager.whiteList when the user
 * leaves this screen. Both the toolbar up arrow and the back key call saveWhiteList, which writes
 * the map to preferences, sets a saved flag, and hands the map's keys to the virtual activity
 * manager as the process white list.
 */
package com.elrerel.multiple.service.MultiService.skapps.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.adapter.WhiteListAdapter
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.welen.virtual.client.ipc.VActivityManager
import kotlinx.android.synthetic.main.activity_clear_white_list.*

class WhiteListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clear_white_list)
        title = getString(R.string.white_list)
        // Throws if the theme provides no action bar; the up arrow it shows is handled in
        // onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        recycleView.adapter=WhiteListAdapter(this)
        recycleView.layoutManager=LinearLayoutManager(this)
    }

    fun saveWhiteList() {
        PreferenceStore.putAll("white_list", AppListManager.whiteList)
        PreferenceStore.putBoolean("white_list_saved", true)
        // Only the map's keys are passed, copied into a new ArrayList.
        VActivityManager.get().setProcessWhiteList(ArrayList(AppListManager.whiteList.keys))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            saveWhiteList()
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // super finishes the activity first; saving still runs afterward in the same call.
        super.onBackPressed()
        saveWhiteList()
    }

    companion object
}
