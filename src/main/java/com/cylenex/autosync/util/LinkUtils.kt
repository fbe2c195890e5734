/*
 * Renders HTML into a TextView so that every link in it runs one given action instead of opening
 * its address.
 */
package com.cylenex.autosync.util

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat

object LinkUtils {
    // Replaces the URL span with a clickable span that runs the given action
    private fun makeLinkClickable(
        sb: SpannableStringBuilder,
        urlSpan: URLSpan,
        runOnClick: Runnable,
    ) {
        // The clickable span takes the URL span's range and flags, so the link keeps its place in
        // the text. Removing the URL span leaves the action as the link's only click handler.
        val start: Int = sb.getSpanStart(urlSpan)
        val end: Int = sb.getSpanEnd(urlSpan)
        val flags: Int = sb.getSpanFlags(urlSpan)
        val clickable: ClickableSpan =
            object : ClickableSpan() {
                override fun onClick(view: View) {
                    runOnClick.run()
                }
            }
        sb.setSpan(clickable, start, end, flags)
        sb.removeSpan(urlSpan)
    }

    fun makeLinkClickable(
        text: TextView,
        html: String,
        runOnClick: Runnable,
    ) {
        val htmlSpanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val sb = SpannableStringBuilder(htmlSpanned)
        val urlSpans: Array<URLSpan> = sb.getSpans(0, htmlSpanned.length, URLSpan::class.java)
        for (urlSpan: URLSpan in urlSpans) {
            makeLinkClickable(sb, urlSpan, runOnClick)
        }
        text.text = sb
        // LinkMovementMethod is what delivers taps to the clickable spans; without it they don't
        // fire.
        text.movementMethod = LinkMovementMethod.getInstance()
    }
}
