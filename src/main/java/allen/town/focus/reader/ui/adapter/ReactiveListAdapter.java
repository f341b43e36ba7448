/*
 * Base for RecyclerView adapters fed by an Rx stream of lists: call swaps in the whole new list
 * and redraws, and each row is bound by its holder's own bind method. Subclasses create the
 * holders, and getInflater supplies an inflater built from the constructor's context.
 */
package allen.town.focus.reader.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

public abstract class ReactiveListAdapter<T, VH extends BindableViewHolder<T>> extends RecyclerView.Adapter<VH> implements Action1<List<T>> {
    private LayoutInflater inflater;
    private List<T> items = Collections.emptyList();

    protected ReactiveListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void call(List<T> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(items.get(position));
    }
}
