/*
 * A RecyclerView view holder base that binds annotated view fields with ButterKnife when
 * constructed; subclasses fill the views in bind(item).
 */
package allen.town.focus.reader.ui.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

public abstract class BindableViewHolder<T> extends RecyclerView.ViewHolder {

    public BindableViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public abstract void bind(final T item);
}
