/*
 * Builds a vertical bottom sheet from a menu resource: a title row followed by one row per visible
 * menu item. Each row shows the item's icon, tinted with the secondary text color, and its title.
 * Tapping a row reports the row's id, which equals the menu item id, together with the data last
 * passed to setData. The optional callback can change the menu before rows are built, so hiding an
 * item there removes its row.
 */
package allen.town.focus.reader.ui.widget;

import allen.town.focus.reader.R;
import allen.town.focus.reader.util.DeviceUtils;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.UiHelper;

import android.graphics.PorterDuff;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class BottomSheetActions<T> extends LinearLayout {

	/**
	 * Item passed back with each action. It stays null until setData is called.
	 */
	private T data;

	private TextView titleView;

	public interface ActionListener<R> {
		void onAction(int id, R data);
	}

	private ActionListener<T> listener;
	private LayoutInflater inflater;
	private final int iconColor;
	private final SystemBarTintManager systemBarTint;

	public interface MenuCallback {
		void onPrepareMenu(Menu menu);
	}
    /**
     * A single listener is shared by all rows. It reads data at click time, so a setData call
     * after construction still reaches the listener.
     */
    private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(v.getId(), data);
            }
        };
	public BottomSheetActions(FragmentActivity context, int menuRes, ActionListener<T> listener, MenuCallback callback) {
		super(context);
		this.listener = listener;
		iconColor = ThemeUtils.getAttrColor(getContext(), android.R.attr.textColorSecondary);
		inflater = LayoutInflater.from(context);
		systemBarTint = new SystemBarTintManager(context);
		setOrientation(VERTICAL);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setBackgroundColor(ThemeUtils.getBackgroundColor(context));
		// Bottom padding is 8dp, plus the navigation bar height when that bar is translucent, so
		// the last row is not drawn beneath it.
		int padding = (int) UiHelper.dpToPx(context, 8);
		if (DeviceUtils.hasTranslucentNavigationBar()) {
            padding += systemBarTint.getConfig().getPixelInsetBottom();
		}

		setPadding(0, 0, 0, padding);
		// Added before the action rows so the title sits at the top.
		addTitleView();
        // The PopupMenu is never shown; it only supplies a Menu and an inflater for the resource.
        PopupMenu menu = new PopupMenu(context, null);
		menu.getMenuInflater().inflate(menuRes, menu.getMenu());
        if (callback != null) {
            callback.onPrepareMenu(menu.getMenu());
        }
		for (int i = 0; i < menu.getMenu().size(); i++) {
			MenuItem item = menu.getMenu().getItem(i);
			// Items hidden in the resource or by the callback get no row.
			if (item.isVisible())
				addView(createActionView(item));
		}
	}


	private void addTitleView() {
		titleView = (TextView) inflater.inflate(R.layout.bottom_sheet_title_view, this, false);
		addView(titleView);
	}

	private View createActionView(MenuItem item) {
		View view = inflater.inflate(R.layout.bottom_sheet_action_view, this, false);
		// The row takes the menu item id, which is the id the shared click listener reports.
		view.setId(item.getItemId());
		ImageView imageView = (ImageView) view.findViewById(R.id.bottom_sheet_action_icon);
		imageView.setImageDrawable(item.getIcon());
		imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView label = (TextView) view.findViewById(R.id.bottom_sheet_action_label);
		label.setText(item.getTitle());
        view.setOnClickListener(clickListener);
		return view;
	}

	public void setData(T data) {
		this.data = data;
	}

	public void setTitle(String title) {
		// The title is parsed as HTML, so markup in it is rendered and entities are decoded.
		titleView.setText(Html.fromHtml(title));
	}
}
