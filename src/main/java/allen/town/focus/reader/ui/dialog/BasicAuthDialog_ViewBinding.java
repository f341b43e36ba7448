/*
 * Connects BasicAuthDialog's four input fields and its login button to views in the inflated
 * layout, and undoes that in unbind. The constructor looks up each view by id, failing with a
 * message that names the field if the view is missing or of the wrong type. A click on the login
 * button goes through a debouncing listener to target.login().
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BasicAuthDialog_ViewBinding implements Unbinder {
  private BasicAuthDialog target;

  private View loginView;

  @UiThread
  public BasicAuthDialog_ViewBinding(BasicAuthDialog target, View source) {
    this.target = target;

    target.serverEt = Utils.findRequiredViewAsType(source, R.id.server, "field 'serverEt'", EditText.class);
    target.apiTipTv = Utils.findRequiredViewAsType(source, R.id.api_tip_tv, "field 'apiTipTv'", TextView.class);
    target.userEt = Utils.findRequiredViewAsType(source, R.id.user, "field 'userEt'", EditText.class);
    target.passwordEt = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwordEt'", EditText.class);
    View view;
    // The button is kept so that unbind can remove its click listener later.
    loginView = view = Utils.findRequiredView(source, R.id.login, "method 'login'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BasicAuthDialog target = this.target;
    // unbind works only once. A second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.serverEt = null;
    target.apiTipTv = null;
    target.userEt = null;
    target.passwordEt = null;

    // Clearing the listener keeps the view from holding on to the dialog through the anonymous
    // listener.
    loginView.setOnClickListener(null);
    loginView = null;
  }
}
