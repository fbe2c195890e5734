/*
 * Screen whose text view shows an HTML string resource followed by the contents of the raw
 * translators resource, rendered as HTML with clickable links.
 */
package com.cylenex.autosync.settings;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.onesyncv2.R;

public final class TranslationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_translate_this_app);

        setContentView(R.layout.translation_activity);

        TextView textbox = findViewById(R.id.textbox);
        String htmlText = getString(R.string.html_translation);
        // The raw file is appended before parsing, so its markup is rendered in the same pass as
        // the string resource.
        htmlText += BaseActivity.readRawResource(this, R.raw.translators);
        CharSequence text = androidx.core.text.HtmlCompat.fromHtml(htmlText, 0);
        textbox.setText(text);
        textbox.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
