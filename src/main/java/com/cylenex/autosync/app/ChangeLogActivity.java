/*
 * Shows the app's change log from a raw resource, followed by an intro message with the app name
 * and support email filled in. The text is rendered as HTML with tappable links. The pro button is
 * hidden once the license reports pro. All three button handlers close the activity, and two of
 * them first open the rating or pro-version page.
 */
package com.cylenex.autosync.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.onesyncv2.R;
import com.cylenex.util.MessageBuilder;

public class ChangeLogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(R.string.label_whats_new);
        setContentView(R.layout.ttx_changelog);

        TextView textbox = (TextView) findViewById(R.id.textbox);
        String changeLog = readRawResource(this, R.raw.changelog);
        CharSequence intro = MessageBuilder.create(this, R.string.html_whats_new_intro)
                .put("app_name", getString(R.string.app_name))
                .put("support_email", getString(R.string.support_email))
                .build();
        // The change log comes first; String + CharSequence calls toString on the intro, so only
        // its plain text reaches fromHtml.
        textbox.setText(Html.fromHtml(changeLog + intro));
        // Without LinkMovementMethod, links in the parsed HTML would show but not respond to taps.
        textbox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The license is rechecked on every resume, so the button hides as soon as isPro is true.
        // The null check covers a layout that has no such button.
        if (LicenseManager.getInstance().isPro()) {
            Button button = (Button) findViewById(R.id.proButton);
            if (button != null) button.setVisibility(View.GONE);
        }
    }

    public void doCancel(View view) {
        finish();
    }

    public void doRateApp(View view) {
        AppRater.rateApp(this);
        finish();
    }

    public void doProVersion(View view) {
        HelpLinks.openProVersion(this);
        finish();
    }
}
