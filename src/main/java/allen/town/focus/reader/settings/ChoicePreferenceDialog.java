/*
 * Shows a single-choice dialog listing the given items and, when one is tapped, saves the label at
 * that position under the preference key, then passes the key and label to the owning fragment.
 */
package allen.town.focus.reader.settings;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.ui.dialog.SingleChoiceDialog;
import allen.town.focus.reader.ui.fragment.BasePreferenceFragment;

import android.content.Context;
import android.content.DialogInterface;

public class ChoicePreferenceDialog<T> {
  private Context context;
  private int titleRes;
  private T[] items;
  private String[] labels;
  private String key;
  private BasePreferenceFragment fragment;

  public ChoicePreferenceDialog(Context context, int titleRes, T[] items, String[] labels, String key, BasePreferenceFragment fragment) {
    this.context = context;
    this.titleRes = titleRes;
    this.items = items;
    this.labels = labels;
    this.key = key;
    this.fragment = fragment;
  }

  public void show() {
    // With null items nothing is shown.
    if (items != null) {
      SingleChoiceDialog.Builder builder = new SingleChoiceDialog.Builder(context);
      builder.setTitle(titleRes);
      builder.setItemsFromArray(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int position) {
          // The tapped position indexes labels, not items, so labels needs an entry for every item
          // position; tapping position 2 saves labels[2]. The value is saved before the fragment
          // is notified.
          MyApp.getPrefs(context).saveString(context, key, labels[position]);
          fragment.onPreferenceValueChanged(key, labels[position]);
        }
      });
      builder.create().show();
    }
  }
}
