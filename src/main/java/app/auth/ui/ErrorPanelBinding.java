package app.auth.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

/**
 * Typed holder for the views of one error panel layout. Instances are only created through bind or
 * inflate.
 */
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
     * Looks up every child in a fixed order and stops at the first one that is missing. id always
     * holds the last id tried, so the exception names exactly that view. The root itself must be a
     * LinearLayout, or the final cast throws ClassCastException.
     */
    public static ErrorPanelBinding bind(View rootView) {
        int id = ViewIds.errorPanelGuideline;
        Guideline guideline = (Guideline) ViewFinder.findChildViewById(rootView, id);
        if (guideline != null) {
            id = ViewIds.errorPanelTitleText;
            TextView titleText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (titleText != null) {
                id = ViewIds.errorPanelSubtitleText;
                TextView subtitleText = (TextView) ViewFinder.findChildViewById(rootView, id);
                if (subtitleText != null) {
                    id = ViewIds.errorPanelPrimaryText;
                    TextView primaryText = (TextView) ViewFinder.findChildViewById(rootView, id);
                    if (primaryText != null) {
                        id = ViewIds.errorPanelSecondaryText;
                        TextView secondaryText = (TextView) ViewFinder.findChildViewById(rootView, id);
                        if (secondaryText != null) {
                            id = ViewIds.errorPanelFooterText;
                            TextView footerText = (TextView) ViewFinder.findChildViewById(rootView, id);
                            if (footerText != null) {
                                id = ViewIds.errorPanelCaptionText;
                                TextView captionText = (TextView) ViewFinder.findChildViewById(rootView, id);
                                if (captionText != null) {
                                    id = ViewIds.errorPanelLabelText;
                                    TextView labelText = (TextView) ViewFinder.findChildViewById(rootView, id);
                                    if (labelText != null) {
                                        id = ViewIds.errorPanelActionText;
                                        TextView actionText = (TextView) ViewFinder.findChildViewById(rootView, id);
                                        if (actionText != null) {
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
        // If id is not a known resource, getResourceName throws Resources.NotFoundException in
        // place of the NullPointerException below.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    public static ErrorPanelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with attachToParent false so that the inflated view itself is
        // returned rather than the parent, and it is then added by hand. parent must be non-null
        // when attachToParent is true.
        View view = inflater.inflate(LayoutIds.errorPanel, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return ErrorPanelBinding.bind(view);
    }
}
