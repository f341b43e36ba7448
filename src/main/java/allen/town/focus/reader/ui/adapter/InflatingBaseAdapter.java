/*
 * Lets list adapters for spinners and similar widgets inflate a row only when no recycled view is
 * offered, and bind data on every call. getView and getDropDownView each create a view through an
 * overridable factory when convertView is null, reject a null result, then pass the typed item
 * from getItem to a bind hook. Drop-down creation and binding default to the normal ones.
 */
package allen.town.focus.reader.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class InflatingBaseAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;

    public InflatingBaseAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public abstract T getItem(int position);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views skip creation and are only rebound, so bindView has to reset every
        // property it sets.
        if (convertView == null) {
            convertView = createView(inflater, position, parent);
            if (convertView == null) {
                throw new IllegalStateException("newView result must not be null.");
            }
        }

        bindView(getItem(position), position, convertView);
        return convertView;
    }

    public abstract View createView(LayoutInflater inflater, int position, ViewGroup parent);

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createDropDownView(inflater, position, parent);
            if (convertView == null) {
                throw new IllegalStateException("newDropDownView result must not be null.");
            }
        }

        bindDropDownView(getItem(position), position, convertView);
        return convertView;
    }

    public View createDropDownView(LayoutInflater inflater, int position, ViewGroup parent) {
        return createView(inflater, position, parent);
    }

    public abstract void bindView(T item, int position, View view);

    public void bindDropDownView(T item, int position, View view) {
        bindView(item, position, view);
    }

    public Context getContext() {
        return context;
    }
}
