/*
 * Shows a titled dialog that lists the visible items of a menu resource as tappable text rows.
 * newInstance puts the title and menu id into the fragment arguments. onCreate resolves the row
 * size, padding, background and text colour from the screen density and the theme. onCreateDialog
 * inflates the menu, lets an optional MenuPrepareListener change it, and then builds one row for
 * each visible item. Tapping a row reports that item's menu id to the ItemSelectedListener and
 * dismisses the dialog. Both listeners are plain fields rather than arguments, so they must be set
 * on the instance before it is shown, and a recreated fragment starts without them.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.util.BundleBuilder;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.UiHelper;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class ActionsDialog extends AppCompatDialogFragment {

  private ItemSelectedListener itemSelectedListener;
  private MenuPrepareListener menuPrepareListener;
  private int itemTextColor;
  private int itemPadding;
  private int itemHeight;
  private int itemBackgroundRes;

  /**
   * One listener instance is shared by every row, and it routes the click to onItemClick.
   */
  private View.OnClickListener itemClickListener = view -> onItemClick(view);

  /**
   * The row's view id is set to the menu item id, so onItemClick can tell which item was tapped
   * with view.getId(). The row reads the sizes and colours that onCreate sets, so this must only
   * run after onCreate.
   */
  private View createItemView(MenuItem menuItem) {
    TextView view = new TextView(getActivity());
    view.setId(menuItem.getItemId());
    view.setText(menuItem.getTitle());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            itemHeight);

    view.setLayoutParams(params);
    view.setBackgroundResource(itemBackgroundRes);
    view.setPadding(itemPadding, 0, itemPadding, 0);
    view.setTextSize(16);
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setTextColor(itemTextColor);
    view.setOnClickListener(itemClickListener);
    return view;
  }

  /**
   * The "title" and "menu" keys must match the keys that onCreateDialog reads back.
   */
  public static ActionsDialog newInstance(String title, @MenuRes int menuId1) {

    ActionsDialog fragment = new ActionsDialog();

    Bundle args = BundleBuilder.create()
            .addString("title", title)
            .addInt("menu", menuId1)
            .getBundle();


    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The listener is notified before the dismiss. With no listener set, a tap only closes the
   * dialog.
   */
  public void onItemClick(View view) {
    if (itemSelectedListener != null) {
      itemSelectedListener.onItemSelected(view.getId());
    }
    dismiss();
  }

  public void setMenuPrepareListener(MenuPrepareListener menuPrepareListener) {
    this.menuPrepareListener = menuPrepareListener;
  }

  public void setItemSelectedListener(ItemSelectedListener itemSelectedListener) {
    this.itemSelectedListener = itemSelectedListener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each row is 48dp tall with 24dp of padding on both sides, converted to pixels for the
    // current density.
    itemHeight = (int) UiHelper.dpToPx(getActivity(), 48);
    itemPadding = (int) UiHelper.dpToPx(getActivity(), 24);
    // The theme's selectable-item background gives each row visible touch feedback.
    itemBackgroundRes = ThemeUtils.getAttrResId(getActivity(), android.R.attr.selectableItemBackground);
    itemTextColor = ThemeUtils.getAttrColor(getActivity(), android.R.attr.textColorPrimary);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String titile = getArguments().getString("title");
    int menuId = getArguments().getInt("menu");

    LinearLayout root = new LinearLayout(getActivity());
    root.setOrientation(LinearLayout.VERTICAL);
    int verticalPadding = (int) UiHelper.dpToPx(getActivity(), 8);
    root.setPadding(0, verticalPadding, 0, verticalPadding);

    // The PopupMenu is created only to obtain an empty Menu that MenuInflater can fill. Its anchor
    // view is null because it is never shown.
    Menu menuBuilder = new PopupMenu(getActivity(), null).getMenu();
    MenuInflater menuInflater=new MenuInflater(getContext());
    menuInflater.inflate(menuId, menuBuilder);

    // The listener runs after inflation and before any rows are built. Items it hides are skipped
    // by the loop below, and titles it changes show up in the rows.
    if (menuPrepareListener != null) {
      menuPrepareListener.onPrepareMenu(menuBuilder);
    }

    // Rows are added in menu order. Invisible items produce no row, so an all-hidden menu gives a
    // dialog with only its title and padding.
    for (int i = 0; i < menuBuilder.size(); i++) {
      MenuItem item = menuBuilder.getItem(i);

      if (item.isVisible()) {
        root.addView(createItemView(item));
      }
    }
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(titile)
            .setView(root)
            .create();
    ButtonColorHelper.applyButtonColors(alertDialog);
    return alertDialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The dialog from onCreateDialog already exists when onCreateView runs, so getDialog() is used
    // directly here to make an outside touch cancel it.
    getDialog().setCanceledOnTouchOutside(true);
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  /**
   * Gets the inflated Menu once per onCreateDialog call, before the rows are created from it.
   */
  public interface MenuPrepareListener {
    void onPrepareMenu(Menu menu);
  }

  /**
   * Receives the menu item id of the tapped row, which is the same value as the row's view id.
   */
  public interface ItemSelectedListener {

    void onItemSelected(int itemId);
  }
}
