/*
 * Declares the views of the transfer panel and the TransferView.ViewModel they display. The
 * subclass reads mViewModel each time it binds. setViewModel, which the subclass implements,
 * stores a new model and schedules the views to refresh from it.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.status.TransferView;

public abstract class TransferViewBinding extends ViewDataBinding {

    /**
     * Stays null until setViewModel runs; while it is null, the subclass binds null text and zero
     * progress.
     */
    protected TransferView.ViewModel mViewModel;
    protected TransferViewBinding(Object bindingComponent, View root, int localFieldCount
        , android.widget.LinearLayout container
        , android.widget.TextView titleText
        , android.widget.ProgressBar progressBar
        , android.widget.TextView subtitleText
        , androidx.constraintlayout.widget.ConstraintLayout contentLayout
    ) {
        super(bindingComponent, root, localFieldCount);
        this.container = container;
        this.titleText = titleText;
        this.progressBar = progressBar;
        this.subtitleText = subtitleText;
        this.contentLayout = contentLayout;
    }
    public final android.widget.LinearLayout container;
    public final android.widget.TextView titleText;
    public final android.widget.ProgressBar progressBar;
    public final android.widget.TextView subtitleText;
    public final androidx.constraintlayout.widget.ConstraintLayout contentLayout;
    public abstract void setViewModel(TransferView.ViewModel viewModel);

}
