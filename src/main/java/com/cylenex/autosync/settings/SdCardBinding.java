package com.cylenex.autosync.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cylenex.autosync.R;

/**
 * View binding of sd_card_access.xml: the instructions, the help link, the SD card path with its
 * access status, and the message shown when access was not granted.
 */
public final class SdCardBinding {
    private final View rootView;
    public final TextView instructionsText;
    public final TextView helpLinkText;
    public final TextView sdCardPathText;
    public final TextView statusText;
    public final View accessDeniedView;

    private SdCardBinding(View rootView) {
        this.rootView = rootView;
        this.instructionsText = rootView.findViewById(R.id.instructionsText);
        this.helpLinkText = rootView.findViewById(R.id.helpLinkText);
        this.sdCardPathText = rootView.findViewById(R.id.sdCardPathText);
        this.statusText = rootView.findViewById(R.id.statusText);
        this.accessDeniedView = rootView.findViewById(R.id.accessDeniedView);
    }

    public static SdCardBinding inflate(LayoutInflater inflater) {
        return new SdCardBinding(inflater.inflate(R.layout.sd_card_access, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
