/*
 * Wraps a bottom sheet around an inflated layout. The message and up to two buttons are filled in
 * through the setters after construction.
 */
package com.cylenex.autosync.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cylenex.autosync.R

class BottomDialog(activity: Activity) : BottomSheetDialog(activity) {
    private val contentView: View
    private val ownerActivity: Activity

    init {
        this.ownerActivity = activity
        val inflater = LayoutInflater.from(activity)
        contentView = inflater.inflate(R.layout.bottom_dialog, null)
        setContentView(contentView)
        // Outside touches and back press are both blocked, so the sheet closes only from code,
        // such as a button listener calling dismiss.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        setDismissWithAnimation(true)
        behavior.setState(3)
    }

    fun setFirstButton(stringId: Int, listener: View.OnClickListener?) {
        // A null listener keeps whatever click handler the button already had. A plain click
        // listener does not dismiss the sheet by itself.
        val b = contentView.findViewById<View?>(R.id.first_button) as Button
        b.setText(stringId)
        b.setVisibility(View.VISIBLE)
        if (listener != null) b.setOnClickListener(listener)
    }

    fun setMessage(stringId: Int) {
        val txt = contentView.findViewById<View?>(R.id.message) as TextView
        txt.setText(stringId)
    }

    fun setSecondButton(stringId: Int, listener: View.OnClickListener?) {
        val b = contentView.findViewById<View?>(R.id.second_button) as Button
        b.setText(stringId)
        b.setVisibility(View.VISIBLE)
        if (listener != null) b.setOnClickListener(listener)
    }
}
