/*
 * Binds AccountsFragment's views and click handlers, mixing optional and required lookups.
 * Optional fields use findOptionalViewAsType or plain findViewById and stay null when the layout
 * lacks the id, so the fragment must null-check them. The five clickable rows use findRequiredView
 * and throw if the id is absent. Each of those rows gets a debounced listener that calls the
 * matching fragment method. unbind nulls the fields, detaches those listeners and throws if it is
 * called twice.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class AccountsFragment_ViewBinding implements Unbinder {
  private AccountsFragment target;

  private View removeAdView;

  private View settingsContainer;

  private View chooseThemeView;

  private View newFeaturesView;

  private View feedbackView;

  @UiThread
  public AccountsFragment_ViewBinding(final AccountsFragment target, View source) {
    this.target = target;

    target.accountListView = Utils.findOptionalViewAsType(source, R.id.account_list, "field 'accountListView'", RecyclerView.class);
    // This uses plain findViewById with no type check. The field gets whatever view the layout
    // declares under this id, or null.
    target.addAccountButton = source.findViewById(R.id.add_account);
    target.settingsIcon = Utils.findOptionalViewAsType(source, R.id.settings_icon, "field 'settingsIcon'", ImageView.class);
    target.supporterIcons = Utils.findOptionalViewAsType(source, R.id.right_supporter_image, "field 'supporterIcons'", ImageView.class);
    target.supporterView = source.findViewById(R.id.supporter_view);
    View view;
    view = Utils.findRequiredView(source, R.id.remove_ad_view, "method 'removeAds'");
    // removeAdView is both handed to the fragment and kept here, so unbind can null the field and
    // still clear the listener afterwards.
    target.removeAdView = view;
    removeAdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.removeAds();
      }
    });
    // This is an optional lookup, so the fragment sees null when the layout has no supporter text.
    target.supportTextView = Utils.findOptionalViewAsType(source, R.id.supporter_text_view, "field 'supportTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.settings_container, "method 'settings'");
    settingsContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.settings();
      }
    });
    view = Utils.findRequiredView(source, R.id.choose_theme_view, "method 'chooseTheme'");
    chooseThemeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseTheme();
      }
    });
    view = Utils.findRequiredView(source, R.id.new_features_view, "method 'features'");
    newFeaturesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.features();
      }
    });
    view = Utils.findRequiredView(source, R.id.feedback_view, "method 'feedback'");
    feedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.feedback();
      }
    });
    // The icons are found optionally, and listFilteringNull drops any that are missing. The list
    // can therefore hold fewer than six entries, and positions shift: if settings_icon is absent,
    // index 0 is the supporter image.
    target.imageViewList = Utils.listFilteringNull(Utils.findOptionalViewAsType(source, R.id.settings_icon, "field 'imageViewList'", ImageView.class), Utils.findOptionalViewAsType(source, R.id.right_supporter_image, "field 'imageViewList'", ImageView.class), Utils.findOptionalViewAsType(source, R.id.new_features_image, "field 'imageViewList'", ImageView.class), Utils.findOptionalViewAsType(source, R.id.choose_theme_image, "field 'imageViewList'", ImageView.class), Utils.findOptionalViewAsType(source, R.id.feedback_image, "field 'imageViewList'", ImageView.class), Utils.findOptionalViewAsType(source, R.id.right_remove_ad_image, "field 'imageViewList'", ImageView.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountsFragment target = this.target;
    // A second unbind finds target already null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.accountListView = null;
    target.addAccountButton = null;
    target.settingsIcon = null;
    target.supporterIcons = null;
    target.supporterView = null;
    target.removeAdView = null;
    target.supportTextView = null;
    target.imageViewList = null;

    // Only the five views that received listeners are tracked, because the optional fields have no
    // listeners to remove.
    removeAdView.setOnClickListener(null);
    removeAdView = null;
    settingsContainer.setOnClickListener(null);
    settingsContainer = null;
    chooseThemeView.setOnClickListener(null);
    chooseThemeView = null;
    newFeaturesView.setOnClickListener(null);
    newFeaturesView = null;
    feedbackView.setOnClickListener(null);
    feedbackView = null;
  }
}
