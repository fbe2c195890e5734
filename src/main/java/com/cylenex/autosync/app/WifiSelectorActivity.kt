package com.cylenex.autosync.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import com.cylenex.autosync.R
import com.cylenex.autosync.monitor.NetworkMonitor

/**
 * Picks Wi-Fi networks by name for the allowlist, or for the denylist when started with
 * "com.cylenex.denylistMode". The list offers the names passed in "com.cylenex.selectedWifis"
 * (checked), the Wi-Fi the phone is on now, and names typed in; Save returns the checked names in
 * "com.cylenex.selectedWifis".
 */
class WifiSelectorActivity : BaseActivity() {
    private lateinit var listView: ListView
    private lateinit var adapter: ArrayAdapter<String>
    private val wifis = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val denylistMode = intent.getBooleanExtra(EXTRA_DENYLIST_MODE, false)
        setTitle(if (denylistMode) R.string.pref_autosync_wifi_denylist else R.string.pref_autosync_wifi_allowlist)
        setContentView(R.layout.wifi_selector)

        listView = findViewById<ListView>(R.id.wifiList)!!
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, wifis)
        listView.adapter = adapter

        val selected = intent.getStringArrayExtra(EXTRA_SELECTED_WIFIS) ?: emptyArray()
        for (ssid in selected) {
            addWifi(ssid, true)
        }
        // Android reports the current network's name in quotes, or "<unknown ssid>" when it can't
        // be read.
        val current = NetworkMonitor.wifiSsid?.trim()?.removeSurrounding("\"")
        if (!current.isNullOrEmpty() && current != "<unknown ssid>") {
            addWifi(current, false)
        }
    }

    private fun addWifi(ssid: String, checked: Boolean) {
        var position = wifis.indexOf(ssid)
        if (position < 0) {
            wifis.add(ssid)
            adapter.notifyDataSetChanged()
            position = wifis.size - 1
        }
        if (checked) {
            listView.setItemChecked(position, true)
        }
    }

    fun doAddWifi(view: View) {
        val input = findViewById<EditText>(R.id.wifiNameInput)!!
        val ssid = input.text.toString().trim()
        // An empty name is ignored.
        if (ssid.isEmpty()) {
            return
        }
        addWifi(ssid, true)
        input.setText("")
    }

    fun doSave(view: View) {
        val checked = listView.checkedItemPositions
        val result = wifis.filterIndexed { i, _ -> checked.get(i) }.toTypedArray()
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SELECTED_WIFIS, result))
        finish()
    }

    companion object {
        const val EXTRA_SELECTED_WIFIS = "com.cylenex.selectedWifis"
        const val EXTRA_DENYLIST_MODE = "com.cylenex.denylistMode"
    }
}
