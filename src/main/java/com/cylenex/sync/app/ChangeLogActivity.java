/*
 * Shows the raw change log followed by an intro template filled with the app name and support
 * email, rendered as HTML with tappable links. Its close, rate and upgrade buttons each finish the
 * activity after acting.
 */
package com.cylenex.sync.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.sync.R;
import com.cylenex.util.HtmlTemplate;

public class ChangeLogActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ttx_changelog);

        TextView textView = (TextView) findViewById(R.id.textbox);
        String htmlTemplate = HtmlTemplate.load(this, R.string.html_whats_new_intro)
                .replace("app_name", getString(R.string.app_name))
                .replace("support_email", getString(R.string.support_email))
                .build();
        String changelog = readRawResource(this, R.raw.changelog);
        // The change log text comes before the template. LinkMovementMethod is what makes links
        // inside the rendered HTML respond to taps.
        textView.setText(Html.fromHtml(changelog + htmlTemplate));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hide Pro button if Pro
        ProStatus proStatus = ProStatus.get(this);
        // This runs in onResume, so Pro status is checked again each time the screen returns to
        // the foreground, not only when it is created.
        if (proStatus.isPro()) {
            Button proButton = (Button) findViewById(R.id.proButton);
            // The layout may lack this button, so a missing view is skipped instead of
            // dereferenced.
            if (proButton != null) {
                proButton.setVisibility(View.GONE);
            }
        }
    }

    public void doCancel(View view) {
        finish();
    }

    public void doRateApp(View view) {
        Analytics.rateApp(this);
        finish();
    }

    public void doProVersion(View view) {
        ProUpgrade.launch(this);
        finish();
    }
}
