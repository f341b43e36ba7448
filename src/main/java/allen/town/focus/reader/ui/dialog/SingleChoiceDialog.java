/*
 * Shows a titled list of text choices described by its Builder. Tapping a row passes the dialog
 * and the row index to the builder's listener, then dismisses the dialog; a Close neutral button
 * also dismisses it. Calls run in this order: Builder setters, then create(), then onCreate.
 * onCreate calls setContentLayout, which inflates the list layout and triggers onContentInflated
 * to build the adapter. Only after that are the title and the close button set.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleChoiceDialog extends BaseDialog {

  List<Map<String, Object>> items;
  SimpleAdapter adapter;
  private boolean keepOpen;
  private Builder builder;

  public SingleChoiceDialog(Builder builder) {
    super(builder.context);
    this.builder = builder;
    this.keepOpen = false;
  }

  /**
   * Builds one map per item under the key "text", which must match the from-key given to the
   * SimpleAdapter. For example, items {"A","B"} become [{text=A},{text=B}]. builder.items must be
   * non-null, so one of the item setters has to be called before the dialog is shown.
   */
  private void populateItems() {
    items.clear();
    for (int i = 0; i < builder.items.length; i++) {
      HashMap<String, Object> item = new HashMap<String, Object>();
      item.put("text", builder.items[i]);
      items.add(item);
    }
  }

  @Override
  protected void onContentInflated() {
    // The list is created here rather than in the constructor because this hook runs from
    // onCreate, after the base layout exists.
    items = new ArrayList<Map<String, Object>>();
    populateItems();
    adapter = new SimpleAdapter(context, items, R.layout.dialog_single_choise_item, new String[]{"text"},
        new int[]{R.id.textView});
    ListView listView = (ListView) findViewById(R.id.listView);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is not null-checked, so a Builder with no item setter called will throw on
        // a tap.
        builder.listener.onClick(SingleChoiceDialog.this, position);
        if (!keepOpen) {
          SingleChoiceDialog.this.dismiss();
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This must follow super.onCreate, which sets the base layout containing the content
    // container.
    setContentLayout(R.layout.dialog_single_choise);
    setCanceledOnTouchOutside(true);
    setDialogTitle(builder.title);
    setNeutralButton(R.string.common_close, true, null);
  }

  public static class Builder {
    Context context;
    CharSequence[] items;
    String title;
    DialogInterface.OnClickListener listener;

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * Each call returns a new, not yet shown dialog that shares this builder's current fields.
     */
    public SingleChoiceDialog create() {
      return new SingleChoiceDialog(this);
    }

    public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      this.items = items;
      this.listener = listener;
      return this;
    }

    /**
     * Resolves each string resource id right away through the context, so later locale changes are
     * not reflected. A null element in itemIds throws when unboxed.
     */
    public Builder setItemIds(Integer[] itemIds, DialogInterface.OnClickListener listener) {
      this.items = new String[itemIds.length];
      Resources res = context.getResources();
      for (int i = 0; i < itemIds.length; i++) {
        this.items[i] = res.getString(itemIds[i]);
      }
      this.listener = listener;
      return this;
    }

    /**
     * Chooses by runtime array type. A String[] is a CharSequence[] and goes to setItems; any
     * other array is cast to Integer[], so an Object[] holding strings throws ClassCastException.
     */
    public Builder setItemsFromArray(Object[] items, DialogInterface.OnClickListener listener) {
      if (items instanceof CharSequence[]) {
        return setItems((CharSequence[]) items, listener);
      } else {
        return setItemIds((Integer[]) items, listener);
      }
    }

    public Builder setTitle(int titleId) {
      this.title = context.getString(titleId);
      return this;
    }

  }
}
