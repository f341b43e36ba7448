/*
 * Binds HomeActivity's view fields from a layout root and wires two click actions: tapping the
 * profile view calls openDrawer, and tapping the current-account view calls manageAccounts. The
 * superclass constructor runs first, so inherited bindings are in place before these. Every lookup
 * here is a required one, so a missing or mistyped id makes construction fail with a message
 * naming the field. The two clicked views are kept in fields so their listeners stay attached to
 * known views.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;
import allen.town.focus.reader.livecolor.view.LiveImageView;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class HomeActivity_ViewBinding extends ThemedActivity_ViewBinding {
  private HomeActivity target;

  private View profileView;

  private View currentAccountView;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    super(target, source);

    this.target = target;

    target.accountLabel = Utils.findRequiredViewAsType(source, R.id.account_label, "field 'accountLabel'", TextView.class);
    target.accountLogo = Utils.findRequiredViewAsType(source, R.id.account_logo, "field 'accountLogo'", LiveImageView.class);
    target.accountMore = Utils.findRequiredViewAsType(source, R.id.account_more, "field 'accountMore'", ImageView.class);
    View view;
    // The profile view backs both a field and a click method, so it is looked up once and then
    // cast separately; the description string names both uses for the error message.
    view = Utils.findRequiredView(source, R.id.profile, "field 'profile' and method 'openDrawer'");
    target.profile = Utils.castView(view, R.id.profile, "field 'profile'", ImageView.class);
    profileView = view;
    // ButterKnife's debouncing listener drops a second click that arrives before the first has
    // been handled, so a double tap opens the drawer once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openDrawer();
      }
    });
    target.accountType = Utils.findRequiredViewAsType(source, R.id.account_type, "field 'accountType'", TextView.class);
    target.accountCurrentLastSyncTime = Utils.findRequiredViewAsType(source, R.id.account_current_last_sync_time, "field 'accountCurrentLastSyncTime'", TextView.class);
    target.accountContainer = Utils.findRequiredView(source, R.id.account_container, "field 'accountContainer'");
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawerLayout, "field 'drawerLayout'", DrawerLayout.class);
    // Only a method is bound to this id, so no field is set and the view is used just to attach
    // the listener.
    view = Utils.findRequiredView(source, R.id.current_account, "method 'manageAccounts'");
    currentAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.manageAccounts();
      }
    });
  }
}
