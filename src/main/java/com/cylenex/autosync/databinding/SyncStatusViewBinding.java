/*
 * Holds the views of the sync-status panel: three material cards, text views, linear layouts and a
 * guideline. Each view is passed once to the constructor and kept in a final public field. inflate
 * creates the binding from layout R.layout.c0, with either the default binding component or one
 * the caller supplies. The subclass decides which mapped view fills each parameter, so the order
 * of parameters here must match the order of the casts in its constructor.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.R;

public abstract class SyncStatusViewBinding extends ViewDataBinding {

    /**
     * Takes 25 views, matching the 25-slot array SyncStatusViewBindingImpl builds; localFieldCount
     * goes unchanged to ViewDataBinding, and that subclass passes 0.
     */
    protected SyncStatusViewBinding(Object bindingComponent, View root, int localFieldCount
        , android.widget.TextView titleText
        , com.google.android.material.card.MaterialCardView syncCard
        , android.widget.LinearLayout statusLayout
        , android.widget.TextView summaryText
        , android.widget.TextView detailText
        , android.widget.TextView timeText
        , com.google.android.material.card.MaterialCardView errorCard
        , android.widget.TextView hintText
        , androidx.constraintlayout.widget.Guideline guideline
        , android.widget.TextView label1
        , android.widget.TextView label2
        , android.widget.TextView label3
        , android.widget.TextView label4
        , android.widget.TextView label5
        , android.widget.TextView label6
        , android.widget.TextView label7
        , android.widget.TextView label8
        , android.widget.TextView label9
        , android.widget.TextView label10
        , android.widget.TextView label11
        , com.google.android.material.card.MaterialCardView warningCard
        , android.widget.TextView footerText
        , android.widget.TextView actionText
        , android.widget.LinearLayout footerLayout
        , android.widget.LinearLayout actionLayout
    ) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
        this.syncCard = syncCard;
        this.statusLayout = statusLayout;
        this.summaryText = summaryText;
        this.detailText = detailText;
        this.timeText = timeText;
        this.errorCard = errorCard;
        this.hintText = hintText;
        this.guideline = guideline;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.label6 = label6;
        this.label7 = label7;
        this.label8 = label8;
        this.label9 = label9;
        this.label10 = label10;
        this.label11 = label11;
        this.warningCard = warningCard;
        this.footerText = footerText;
        this.actionText = actionText;
        this.footerLayout = footerLayout;
        this.actionLayout = actionLayout;
    }
    /**
     * Filled from slot 24, the last slot of the subclass's array, which is found through id l.
     */
    public final android.widget.TextView titleText;
    /**
     * syncCard, errorCard and warningCard fill slots 2, 1 and 0, the three slots the subclass maps
     * without an id entry.
     */
    public final com.google.android.material.card.MaterialCardView syncCard;
    public final android.widget.LinearLayout statusLayout;
    public final android.widget.TextView summaryText;
    public final android.widget.TextView detailText;
    public final android.widget.TextView timeText;
    public final com.google.android.material.card.MaterialCardView errorCard;
    public final android.widget.TextView hintText;
    public final androidx.constraintlayout.widget.Guideline guideline;
    /**
     * label1 to label11 come, in that order, from slots 21, 9, 8, 7, 6, 11, 10, 13, 12, 5 and 4.
     * The numbering therefore follows neither the slot order nor the order of the id table.
     */
    public final android.widget.TextView label1;
    public final android.widget.TextView label2;
    public final android.widget.TextView label3;
    public final android.widget.TextView label4;
    public final android.widget.TextView label5;
    public final android.widget.TextView label6;
    public final android.widget.TextView label7;
    public final android.widget.TextView label8;
    public final android.widget.TextView label9;
    public final android.widget.TextView label10;
    public final android.widget.TextView label11;
    public final com.google.android.material.card.MaterialCardView warningCard;
    public final android.widget.TextView footerText;
    public final android.widget.TextView actionText;
    public final android.widget.LinearLayout footerLayout;
    public final android.widget.LinearLayout actionLayout;
    /**
     * Falls back to DataBindingUtil's default component for callers that have none.
     */
    public static SyncStatusViewBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static SyncStatusViewBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast requires layout c0 to be bound by a SyncStatusViewBinding subclass; any other
        // binding class throws ClassCastException here.
        return (SyncStatusViewBinding)ViewDataBinding.inflateInternal(inflater, R.layout.c0, root, attachToRoot, bindingComponent);
    }
}
