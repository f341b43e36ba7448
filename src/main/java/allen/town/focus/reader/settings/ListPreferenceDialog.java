/*
 * Shows a single-choice dialog of items; when a row is tapped, the value at the same index is
 * saved under the preference key and the owning fragment is told. items and values are parallel
 * arrays, so values needs at least as many entries as items.
 */
package allen.town.focus.reader.settings;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.ui.dialog.SingleChoiceDialog;
import allen.town.focus.reader.ui.fragment.BasePreferenceFragment;

import android.content.Context;
import android.content.DialogInterface;

public class ListPreferenceDialog<T> {

	private T[] items;
	private int titleRes;
	private String[] values;
	private Context context;
	private String key;
	private BasePreferenceFragment fragment;

	public ListPreferenceDialog(Context context, int titleRes, T[] items,String[] values, String key, BasePreferenceFragment fragment) {
		this.context = context;
		this.titleRes = titleRes;
		this.items = items;
		this.values = values;
		this.key = key;
		this.fragment = fragment;
	}

	/**
	 * which is the tapped row's index into items and is used directly to index values; the
	 * fragment is notified only after the value is saved.
	 */
	private void onItemSelected(DialogInterface dialog, int which) {
		MyApp.getPrefs(context).saveString(context,key, values[which]);
		fragment.onPreferenceValueChanged(key, values[which]);
	}

	public void show() {
		// With null items no dialog appears and nothing is saved.
		if (items != null) {
			SingleChoiceDialog.Builder builder = new SingleChoiceDialog.Builder(context);
			builder.setTitle(titleRes);
			builder.setItemsFromArray(items, this::onItemSelected);
			builder.create().show();
		}
	}

}
