/*
 * Base RecyclerView adapter that keeps its items in a list, starting empty so the count is zero,
 * and has each holder bind the item at its position.
 */
package allen.town.focus_common.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactiveListAdapter<T, VH extends BindableViewHolder<T>> extends RecyclerView.Adapter<VH> {

    private List<T> items = new ArrayList<>();

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(items.get(position));
    }
}
