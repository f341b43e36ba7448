/*
 * Wires MainFragment's views and click handlers from its layout after the base list binding has
 * set its own fields. Most fields use optional lookups, so a layout without those ids leaves them
 * null. The mark-as-read and refresh buttons are required, and construction fails without them.
 * Both buttons call into the fragment through debouncing listeners, and those two buttons plus the
 * read-articles switch are also collected into actionsIcons.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.widget.MultiSwipeRefreshLayout;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class MainFragment_ViewBinding extends BaseListFragment_ViewBinding {
    private MainFragment mainFragment;
    private View markAsReadView;
    private View refreshView;

    @UiThread
    public MainFragment_ViewBinding(MainFragment mainFragment, View view) {
        // The superclass binds first, so the fields it sets are ready before these.
        super(mainFragment, view);
        this.mainFragment = mainFragment;
        mainFragment.mainNestedScrollView = Utils.findOptionalViewAsType(view, R.id.main_nested_scroll_view, "field 'mainNestedScrollView'", NestedScrollView.class);
        mainFragment.contentListView = Utils.findOptionalViewAsType(view, R.id.account_content_list, "field 'contentListView'", RecyclerView.class);
        mainFragment.mainContainer = Utils.findOptionalViewAsType(view, R.id.account_content_list_container, "field 'mainContainer'", ViewAnimator.class);
        mainFragment.swipeRefreshLayout = Utils.findOptionalViewAsType(view, R.id.swiperefresh, "field 'swipeRefreshLayout'", MultiSwipeRefreshLayout.class);
        mainFragment.account_text = Utils.findOptionalViewAsType(view, R.id.account_text, "field 'account_text'", TextView.class);
        // Uses plain findViewById, so there is no type check; the field is null if the id is
        // absent.
        mainFragment.actionsContainer = view.findViewById(R.id.actions_container);

        this.markAsReadView = Utils.findRequiredView(view, R.id.action_mark_as_read, "method 'actionMarkRead'");
        // DebouncingOnClickListener ignores a click that follows another too closely, so a quick
        // double tap calls actionMarkRead once.
        markAsReadView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                mainFragment.actionMarkRead();
            }
        });

        this.refreshView = Utils.findRequiredView(view, R.id.action_refresh, "method 'triggerRefresh'");
        refreshView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                mainFragment.triggerRefresh();
            }
        });

        // listFilteringNull drops lookups that returned null, so actionsIcons holds only the
        // buttons present. For example, if the switch button is missing, the list has two entries.
        mainFragment.actionsIcons = Utils.listFilteringNull(new ImageButton[]{Utils.findOptionalViewAsType(view, R.id.action_refresh, "field 'actionsIcons'", ImageButton.class), Utils.findOptionalViewAsType(view, R.id.action_mark_as_read, "field 'actionsIcons'", ImageButton.class), Utils.findOptionalViewAsType(view, R.id.action_switch_read_articles, "field 'actionsIcons'", ImageButton.class)});
    }
}
