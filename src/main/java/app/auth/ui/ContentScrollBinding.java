/*
 * Binds the content_scroll layout. bind looks up a button and three text views by id and returns a
 * holder of them, or throws an exception naming the first missing id; the root must be a
 * ScrollView.
 */
package app.auth.ui;

import android.view.LayoutInflater;

import com.cylenex.autosync.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ContentScrollBinding {

    public final Button button;

    private final ScrollView rootView;

    public final TextView titleView;

    public final TextView messageView;

    public final TextView detailView;

    private ContentScrollBinding(ScrollView rootView, Button button, TextView titleView, TextView messageView, TextView detailView) {
        this.rootView = rootView;
        this.button = button;
        this.titleView = titleView;
        this.messageView = messageView;
        this.detailView = detailView;
    }

    public ScrollView getRoot() {
        return this.rootView;
    }

    public static ContentScrollBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ContentScrollBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching and adds the root to parent only on request, so parent must
        // be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.content_scroll, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ContentScrollBinding bind(View rootView) {

        int id;
        // id is set before each search, so a break leaves it holding the id of the view that was
        // not found.
        missingId:
        {
            id = R.id.button;
            Button button = (Button) rootView.findViewById(id);
            if (button == null) {
                break missingId;
            }
            id = R.id.titleView;
            TextView titleView = (TextView) rootView.findViewById(id);
            if (titleView == null) {
                break missingId;
            }
            id = R.id.messageView;
            TextView messageView = (TextView) rootView.findViewById(id);
            if (messageView == null) {
                break missingId;
            }
            id = R.id.detailView;
            TextView detailView = (TextView) rootView.findViewById(id);
            if (detailView == null) {
                break missingId;
            }

            // The root is cast, not looked up, so a root that is not a ScrollView throws
            // ClassCastException here.
            return new ContentScrollBinding((ScrollView) rootView, button, titleView, messageView, detailView);
        }
        // Turns the numeric id into its full resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
