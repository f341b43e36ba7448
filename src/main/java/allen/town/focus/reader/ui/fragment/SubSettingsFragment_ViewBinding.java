/*
 * Binds SubSettingsFragment's annotated fields to views in its inflated layout.
 * ButterKnife.bind(this, view) constructs it, and each lookup goes by resource id.
 * findRequiredViewAsType throws if a view is missing or has the wrong type. The description string
 * passed with each lookup names the field in that error message. When the constructor returns,
 * every field it assigns refers to a view in the given layout.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SubSettingsFragment_ViewBinding implements Unbinder {
    /**
     * The fragment whose fields this binding fills.
     */
    private SubSettingsFragment target;

    /**
     * Must run on the UI thread with the fragment's root view as source. It has to finish before
     * any fragment method touches the bound fields.
     */
    @UiThread
    public SubSettingsFragment_ViewBinding(SubSettingsFragment target, View source) {
        this.target = target;

        // The title view is bound first because setSubscriptionGroup writes to it.
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.openDirectBrowserCb = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_open_direct_browser, "field 'openDirectBrowserCb'", SwitchCompat.class);
        target.getFulltextCb = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_get_fulltext, "field 'getFulltextCb'", SwitchCompat.class);
        target.showNewNotifyCb = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_show_new_notify, "field 'showNewNotifyCb'", SwitchCompat.class);
        target.autoGetFullTextCb = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_auto_get_full_text, "field 'autoGetFullTextCb'", SwitchCompat.class);
        target.suspendSyncCb = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_suspend_sync, "field 'suspendSyncCb'", SwitchCompat.class);
        target.useInoreaderIconCb = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_use_inoreader, "field 'useInoreaderIconCb'", SwitchCompat.class);
        // The spinner must be a Spinner in the layout, or the cast check fails with an exception
        // that names getFullTextUseSp.
        target.getFullTextUseSp = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_fulltext_way, "field 'getFullTextUseSp'", Spinner.class);
        // The row layouts from here on are the click targets. SubSettingsFragment attaches its own
        // listeners to them, so this binding installs none.
        target.getFullLL = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_get_fulltext_l, "field 'getFullLL'", LinearLayout.class);
        target.openDirectBrowserLL = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_open_direct_browser_l, "field 'openDirectBrowserLL'", LinearLayout.class);
        target.showNewNotifyLL = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_show_new_notify_l, "field 'showNewNotifyLL'", LinearLayout.class);
        target.getFullTextUseFeedbinLL = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_fulltext_way_l, "field 'getFullTextUseFeedbinLL'", LinearLayout.class);
        target.autoGetFullTextLL = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_auto_get_full_text_l, "field 'autoGetFullTextLL'", LinearLayout.class);
        target.suspendSyncLL = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_suspend_sync_l, "field 'suspendSyncLL'", LinearLayout.class);
        target.useInoreaderIconSyncLL = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_action_use_inoreader_icon_l, "field 'useInoreaderIconSyncLL'", LinearLayout.class);
    }

    @Override
    public void unbind() {

    }
}
