/*
 * Shows the license and privacy acceptance sheet until the user accepts it once. It returns null
 * when EULA_Accepted is already set in default preferences. Otherwise it builds a fully expanded
 * bottom sheet whose text embeds the EULA and privacy-policy URLs as tappable links. Accepting
 * stores the flag, dismisses the sheet and calls the listener with the button's view id as the
 * which argument. Declining dismisses the sheet and finishes the activity without storing
 * anything, so the sheet appears again next time.
 */
package com.cylenex.autosync.setup

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cylenex.autosync.R
import com.cylenex.autosync.util.AppContext
import com.squareup.phrase.Phrase

object SetupLegalDialog {
    fun show(activity: Activity, okClickListener: DialogInterface.OnClickListener): Dialog? {
        val preferences = AppContext.getDefaultPreferences()
        val key = "EULA_Accepted"
        if (preferences.getBoolean(key, false)) return null

        val view = LayoutInflater.from(activity).inflate(R.layout.setup_legal_dialog, null)
        val dlg = BottomSheetDialog(activity)

        dlg.setContentView(view)
        dlg.setCanceledOnTouchOutside(false)
        // Neither back nor outside taps close the sheet, so the two buttons are the only way out.
        dlg.setCancelable(false)
        dlg.setDismissWithAnimation(true)
        dlg.behavior.state = BottomSheetBehavior.STATE_EXPANDED

        val infoText = view.findViewById<TextView>(R.id.legalText)!!
        infoText.text = HtmlCompat.fromHtml(
            Phrase.from(activity, R.string.setup_legal_text)
                .put("eula_url", activity.getString(R.string.url_eula))
                .put("privacy_policy_url", activity.getString(R.string.url_privacy_policy))
                .format().toString(),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
        infoText.movementMethod = LinkMovementMethod.getInstance()

        view.findViewById<Button>(R.id.acceptButton)!!.setOnClickListener { v ->
            preferences.edit().putBoolean(key, true).apply()
            dlg.dismiss()
            okClickListener.onClick(dlg, v.id)
        }

        view.findViewById<Button>(R.id.declineButton)!!.setOnClickListener { v ->
            dlg.dismiss()
            activity.finish()
        }

        dlg.show()

        return dlg
    }
}
