package com.cylenex.autosync.dirchooser;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylenex.autosync.R;

/**
 * View binding of dir_chooser.xml: the account spinner (remote chooser only), the current path,
 * the folder list with its progress bar and error text, and the select button.
 */
public final class DirChooserBinding {
    private final View rootView;
    public final Spinner accountSpinner;
    public final TextView currentDir;
    public final ListView dirList;
    public final ProgressBar progressBar;
    public final TextView errorText;
    public final Button selectButton;

    private DirChooserBinding(View rootView) {
        this.rootView = rootView;
        this.accountSpinner = rootView.findViewById(R.id.accountSpinner);
        this.currentDir = rootView.findViewById(R.id.currentDir);
        this.dirList = rootView.findViewById(R.id.dirList);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.errorText = rootView.findViewById(R.id.errorText);
        this.selectButton = rootView.findViewById(R.id.selectButton);
    }

    public static DirChooserBinding inflate(LayoutInflater inflater) {
        return new DirChooserBinding(inflater.inflate(R.layout.dir_chooser, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
