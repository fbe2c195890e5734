package com.cylenex.autosync.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cylenex.autosync.R;

/**
 * View binding of contact_support.xml: the support address, the subject and message fields with
 * their layouts (which show the field errors) and the send button.
 */
public final class ContactSupportBinding {
    private final View rootView;
    public final TextView supportEmail;
    public final TextInputLayout subjectLayout;
    public final TextInputEditText subjectInput;
    public final TextInputLayout messageLayout;
    public final TextInputEditText messageInput;
    public final Button sendButton;

    private ContactSupportBinding(View rootView) {
        this.rootView = rootView;
        this.supportEmail = rootView.findViewById(R.id.supportEmail);
        this.subjectLayout = rootView.findViewById(R.id.subjectLayout);
        this.subjectInput = rootView.findViewById(R.id.subjectInput);
        this.messageLayout = rootView.findViewById(R.id.messageLayout);
        this.messageInput = rootView.findViewById(R.id.messageInput);
        this.sendButton = rootView.findViewById(R.id.sendButton);
    }

    public static ContactSupportBinding inflate(LayoutInflater inflater) {
        return new ContactSupportBinding(inflater.inflate(R.layout.contact_support, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
