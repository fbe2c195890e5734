package com.cylenex.autosync.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import com.cylenex.autosync.R;

/**
 * View binding of connect_account.xml: the provider list in its scroll view and the view shown
 * while connecting.
 */
public final class ConnectAccountBinding {
    private final View rootView;
    public final ScrollView scrollView;
    public final ListView cloudList;
    public final View connectingView;

    private ConnectAccountBinding(View rootView) {
        this.rootView = rootView;
        this.scrollView = rootView.findViewById(R.id.scrollView);
        this.cloudList = rootView.findViewById(R.id.cloudList);
        this.connectingView = rootView.findViewById(R.id.connectingView);
    }

    public static ConnectAccountBinding inflate(LayoutInflater inflater) {
        return new ConnectAccountBinding(inflater.inflate(R.layout.connect_account, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
