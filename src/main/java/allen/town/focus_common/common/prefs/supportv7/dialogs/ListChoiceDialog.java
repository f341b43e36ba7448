/*
 * Wraps a single-choice ListView in a material dialog that is already showing when the constructor
 * returns, so rows, selection and listener are all supplied afterwards. setSelectedIndex and
 * setAdapter both re-apply the selection, so they work in either order.
 */
package allen.town.focus_common.common.prefs.supportv7.dialogs;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A titled list shown as soon as it is made; its rows come from the adapter given later, and
 * tapping a row reports its index and closes the dialog.
 */
public class ListChoiceDialog {

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private final ListView listView;
    private final AlertDialog dialog;
    private int selectedIndex = -1;
    private OnItemSelectedListener onItemSelectedListener;

    public ListChoiceDialog(Context context, String title) {
        listView = new ListView(context);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setView(listView)
                .create();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(position);
            }
            // Dismisses on every tap, even when no listener is set.
            dialog.dismiss();
        });
        dialog.show();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        applySelection();
    }

    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
        applySelection();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    private void applySelection() {
        // Does nothing until an adapter exists and the index fits: index 3 with no adapter, or
        // with 3 rows, is skipped and is applied by a later setAdapter with 4 or more rows.
        if (selectedIndex >= 0 && listView.getAdapter() != null && selectedIndex < listView.getAdapter().getCount()) {
            listView.setItemChecked(selectedIndex, true);
            listView.setSelection(selectedIndex);
        }
    }
}
