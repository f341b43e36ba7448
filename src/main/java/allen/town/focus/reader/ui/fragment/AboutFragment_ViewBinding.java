/*
 * Wires AboutFragment's layout to its fields and click handlers, and later takes that wiring
 * apart. The constructor looks up each view by id and stores it on the fragment. For each
 * clickable row it attaches a DebouncingOnClickListener that calls the matching fragment method,
 * and it keeps its own reference to that view. unbind reverses all of this once: it nulls the
 * fragment's fields and detaches every listener, and a second call throws. findRequiredView
 * lookups throw an exception naming the field or method when the id is absent, so the layout must
 * contain every id used here.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AboutFragment_ViewBinding implements Unbinder {
  /**
   * This is set to null by unbind, which is how a repeated unbind is detected.
   */
  private AboutFragment target;

  /**
   * The clickable views are kept here only so that unbind can clear their listeners.
   */
  private View privacyPolicyView;

  private View checkUpgradeView;

  private View helpTranslateView;

  private View shareAppView;

  private View twitterFollowView;

  private View moreAppsView;

  private View rateMeView;

  @UiThread
  public AboutFragment_ViewBinding(final AboutFragment target, View source) {
    this.target = target;

    target.credits = Utils.findRequiredViewAsType(source, R.id.credits, "field 'credits'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    View view;
    // One lookup serves both the policy field and the showPrivacyPolicy click. castView then
    // checks that the view is a RelativeLayout.
    view = Utils.findRequiredView(source, R.id.privacy_policy, "field 'policy' and method 'showPrivacyPolicy'");
    target.policy = Utils.castView(view, R.id.privacy_policy, "field 'policy'", RelativeLayout.class);
    privacyPolicyView = view;
    // The debouncing listener ignores further debounced clicks until it re-enables itself on a
    // later pass of the main thread's queue. This means a quick double tap does not open the page
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPrivacyPolicy();
      }
    });
    target.version = Utils.findRequiredViewAsType(source, R.id.version_text, "field 'version'", TextView.class);
    view = Utils.findRequiredView(source, R.id.check_upgrade, "field 'checkUpradeView' and method 'checkUpgrade'");
    // This is stored as a plain View because the fragment only changes its visibility.
    target.checkUpradeView = view;
    checkUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkUpgrade();
      }
    });
    view = Utils.findRequiredView(source, R.id.help_me_translate, "method 'helpTranslateApp'");
    helpTranslateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.helpTranslateApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.share_app, "method 'shareMyApp'");
    shareAppView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareMyApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.twitter_follow_me, "method 'followMe'");
    twitterFollowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.followMe();
      }
    });
    view = Utils.findRequiredView(source, R.id.more_apps_of_us, "method 'moreAppsOfUs'");
    moreAppsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moreAppsOfUs();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_me, "method 'rateMe'");
    rateMeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rateMe();
      }
    });
    // R.id.icon is looked up again here, so the same view is both the icon field and one of the
    // list entries. Required lookups never return null, so the filtered list always holds all
    // eight icons.
    target.styleButtons = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.twitter_image, "field 'styleButtons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.rate_image, "field 'styleButtons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.privacy_policy_image, "field 'styleButtons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.icon, "field 'styleButtons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.more_apps_of_us_image, "field 'styleButtons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.check_upgrade_image, "field 'styleButtons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.share_app_image, "field 'styleButtons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.help_me_translate_image, "field 'styleButtons'", ImageView.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutFragment target = this.target;
    // A second unbind finds target already null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.credits = null;
    target.icon = null;
    target.policy = null;
    target.version = null;
    target.checkUpradeView = null;
    target.styleButtons = null;

    // The listeners are detached through the views held in this class, which still exist after the
    // fragment's fields have been nulled.
    privacyPolicyView.setOnClickListener(null);
    privacyPolicyView = null;
    checkUpgradeView.setOnClickListener(null);
    checkUpgradeView = null;
    helpTranslateView.setOnClickListener(null);
    helpTranslateView = null;
    shareAppView.setOnClickListener(null);
    shareAppView = null;
    twitterFollowView.setOnClickListener(null);
    twitterFollowView = null;
    moreAppsView.setOnClickListener(null);
    moreAppsView = null;
    rateMeView.setOnClickListener(null);
    rateMeView = null;
  }
}
