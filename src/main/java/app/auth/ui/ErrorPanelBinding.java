/*
 * Binds the error panel layout. inflate creates the view from R.layout.error_panel and hands it to
 * bind. bind looks up nine child views by ID and wraps them, with the root, in a holder of final
 * fields. bind stops at the first view it cannot find and throws, so a layout missing any of the
 * nine IDs never yields a partial binding.
 */
package app.auth.ui;

import com.cylenex.autosync.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

public final class ErrorPanelBinding {

    private final LinearLayout rootView;

    public final Guideline guideline;

    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView primaryText;

    public final TextView secondaryText;

    public final TextView footerText;

    public final TextView captionText;

    public final TextView labelText;

    public final TextView actionText;

    private ErrorPanelBinding(LinearLayout rootView, Guideline guideline, TextView titleText, TextView subtitleText, TextView primaryText, TextView secondaryText, TextView footerText, TextView captionText, TextView labelText, TextView actionText) {
        this.rootView = rootView;
        this.guideline = guideline;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.footerText = footerText;
        this.captionText = captionText;
        this.labelText = labelText;
        this.actionText = actionText;
    }

    /**
     * Each lookup first stores its ID in id, so when a view is missing, id still names that view
     * after control falls out of the nested checks. Example: if the guideline and title are found
     * but the subtitle is absent, id stays at errorPanelSubtitleText and the exception message
     * names that resource.
     */
    public static ErrorPanelBinding bind(View rootView) {
        int id = R.id.errorPanelGuideline;
        Guideline guideline = (Guideline) rootView.findViewById(id);
        if (guideline != null) {
            id = R.id.errorPanelTitleText;
            TextView titleText = (TextView) rootView.findViewById(id);
            if (titleText != null) {
                id = R.id.errorPanelSubtitleText;
                TextView subtitleText = (TextView) rootView.findViewById(id);
                if (subtitleText != null) {
                    id = R.id.errorPanelPrimaryText;
                    TextView primaryText = (TextView) rootView.findViewById(id);
                    if (primaryText != null) {
                        id = R.id.errorPanelSecondaryText;
                        TextView secondaryText = (TextView) rootView.findViewById(id);
                        if (secondaryText != null) {
                            id = R.id.errorPanelFooterText;
                            TextView footerText = (TextView) rootView.findViewById(id);
                            if (footerText != null) {
                                id = R.id.errorPanelCaptionText;
                                TextView captionText = (TextView) rootView.findViewById(id);
                                if (captionText != null) {
                                    id = R.id.errorPanelLabelText;
                                    TextView labelText = (TextView) rootView.findViewById(id);
                                    if (labelText != null) {
                                        id = R.id.errorPanelActionText;
                                        TextView actionText = (TextView) rootView.findViewById(id);
                                        if (actionText != null) {
                                            // Casting the root to LinearLayout throws
                                            // ClassCastException if the layout's root is some
                                            // other view type.
                                            return new ErrorPanelBinding((LinearLayout) rootView, guideline, titleText, subtitleText, primaryText, secondaryText, footerText, captionText, labelText, actionText);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID into its resource name so the message is readable.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    public static ErrorPanelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false still lets parent supply layout params, while adding
        // is decided below. When attachToParent is true, parent must be non-null for addView.
        View view = inflater.inflate(R.layout.error_panel, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return ErrorPanelBinding.bind(view);
    }
}
