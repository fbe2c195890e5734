/*
 * RecyclerView holder that keeps its selection value in a SelectionHelper of its own; both
 * Selectable methods forward to that helper.
 */
package app.auth.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.E implements Selectable {
    private final SelectionHelper selectionHelper;

    public BaseViewHolder(View itemView) {
        super(itemView);
        // Each holder creates its own helper, so holders never share a selection value.
        this.selectionHelper = new SelectionHelper();
    }

    @Override
    public int getSelection() {
        return this.selectionHelper.getSelection();
    }

    @Override
    public void setSelection(int selected) {
        this.selectionHelper.setSelection(selected);
    }
}
