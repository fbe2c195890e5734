/*
 * Shows a support form and turns its subject and message into a prefilled email for whatever app
 * handles a mailto link. onCreate inflates the binding and wires the send button to sendEmail.
 * sendEmail validates both fields, adds app and device details from getSystemInfo, then builds the
 * URI and starts the mail app. The activity closes only after an app accepts the intent; otherwise
 * it stays open with a toast, so the typed text is kept.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.R;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.SystemInfo;


public final class ContactSupportActivity extends BaseActivity {
    /**
     * Set in onCreate and read by sendEmail, so sendEmail must not run before onCreate has
     * inflated the layout.
     */
    private ContactSupportBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_contact_support);

        binding = ContactSupportBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.supportEmail.setText(getString(R.string.support_email));

        binding.sendButton.setOnClickListener(this::onSendButtonClick);
    }

    private void onSendButtonClick(View view) {
        sendEmail();
    }

    public void sendEmail() {
        // A null text is treated as empty and the text is trimmed, so a subject of only spaces
        // fails this check. The method returns on the first empty field, so at most one error is
        // shown per tap.
        String subject = String.valueOf(binding.subjectInput.getText() != null ? kotlin.text.StringsKt.trim(binding.subjectInput.getText()) : "");
        if (subject.equals("")) {
            binding.subjectLayout.setError(getString(R.string.error_required));
            return;
        }

        String body = String.valueOf(binding.messageInput.getText() != null ? kotlin.text.StringsKt.trim(binding.messageInput.getText()) : "");
        if (body.equals("")) {
            binding.messageLayout.setError(getString(R.string.error_required));
            return;
        }

        SystemInfo systemInfo = getSystemInfo();
        String bodyText = "I am using " + systemInfo.getAppName() + " " + systemInfo.getVersionName() + " on "
                + systemInfo.getManufacturer() + " " + systemInfo.getModel() + ", Android "
                + systemInfo.getAndroidVersion() + ".\n\nI have the following question/issue with the app:";

        // Uri.encode percent-encodes subject and body so spaces, ampersands and newlines cannot
        // break the query. A subject of "Sync fails" becomes "Sync fails [" plus the app name, a
        // space, the version name and "]" before encoding.
        Uri uri = Uri.parse("mailto:" + getString(R.string.support_email) +
                "?subject=" + Uri.encode(subject + " [" + systemInfo.getAppName() + " " + systemInfo.getVersionName() + "]") +
                "&body=" + Uri.encode(bodyText + "\n\n" + body));
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            // Reached only if startActivity did not throw, so the form closes only when a mail app
            // took the intent.
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_no_email_app, Toast.LENGTH_LONG).show();
        }
    }
}
