/*
 * Populates PurchaseActivity's bound view fields and lists from a layout root and connects the
 * back view to pressBack. The superclass constructor binds the inherited views first. Each lookup
 * is required, so a missing id or wrong view type stops construction with an error naming the
 * field. The two view lists are built from arrays of these lookups in the same order as the
 * activity's annotations, which keeps list positions matching their ids.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PurchaseActivity_ViewBinding extends ThemedActivity_ViewBinding {
  /**
   * Kept so the click listener below can call back into the activity.
   */
  private PurchaseActivity target;

  /**
   * Holds the back view that carries the pressBack listener.
   */
  private View backView;

  @UiThread
  public PurchaseActivity_ViewBinding(PurchaseActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each required lookup also checks the view type, so a layout with a different widget under
    // this id fails at bind time rather than at first use.
    target.purchaseYearlyButton = Utils.findRequiredViewAsType(source, R.id.purchase_sub_yearly_button, "field 'purchaseYearlyButton'", Button.class);
    target.purchaseQuaterlyButton = Utils.findRequiredViewAsType(source, R.id.purchase_sub_quaterly_button, "field 'purchaseQuaterlyButton'", Button.class);
    target.purchaseMonthlyButton = Utils.findRequiredViewAsType(source, R.id.purchase_sub_monthly_button, "field 'purchaseMonthlyButton'", Button.class);
    // These two fields are declared as plain View, so they are bound without a type cast.
    target.subscribeContainer = Utils.findRequiredView(source, R.id.subscribe_container, "field 'subscribeContainer'");
    target.alreadyProIv = Utils.findRequiredViewAsType(source, R.id.already_pro_iv, "field 'alreadyProIv'", ImageView.class);
    target.alreadyProText = Utils.findRequiredView(source, R.id.already_pro_tip, "field 'alreadyProText'");
    target.priceText = Utils.findRequiredViewAsType(source, R.id.price_text, "field 'priceText'", TextView.class);
    target.expiredTime = Utils.findRequiredViewAsType(source, R.id.expired_time, "field 'expiredTime'", TextView.class);
    target.alreayPurchase = Utils.findRequiredViewAsType(source, R.id.alreay_purchase, "field 'alreayPurchase'", TextView.class);
    target.purchaseTipTv = Utils.findRequiredViewAsType(source, R.id.purchase_tip, "field 'purchaseTipTv'", TextView.class);
    View view;
    // The back id has no field, only the pressBack method, so it is used just to attach the
    // listener.
    view = Utils.findRequiredView(source, R.id.back, "method 'pressBack'");
    backView = view;
    // The debouncing listener drops a repeat click that arrives before the first is handled, so
    // back runs once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pressBack();
      }
    });
    // Twenty-two lookups in annotation order: upgradeImage0 to 14, then already_pro_iv, then
    // upgradeImage15 to 20. already_pro_iv is also bound to alreadyProIv, so both refer to the
    // same ImageView. Because every lookup is required and none can be null, the null filter keeps
    // all 22 entries.
    target.actionsIcons = Utils.listFilteringNull(new ImageView[]{Utils.findRequiredViewAsType(source, R.id.upgradeImage0, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage1, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage2, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage3, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage4, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage5, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage6, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage7, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage8, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage9, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage10, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage11, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage12, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage13, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage14, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.already_pro_iv, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage15, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage16, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage17, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage18, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage19, "field 'actionsIcons'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.upgradeImage20, "field 'actionsIcons'", ImageView.class)});
    // Twenty-one lookups, upgradeText0 to upgradeText20, so position i holds upgradeText i; all
    // are required and none are filtered out.
    target.actionsTextViews = Utils.listFilteringNull(new TextView[]{Utils.findRequiredViewAsType(source, R.id.upgradeText0, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText1, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText2, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText3, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText4, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText5, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText6, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText7, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText8, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText9, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText10, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText11, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText12, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText13, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText14, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText15, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText16, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText17, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText18, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText19, "field 'actionsTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.upgradeText20, "field 'actionsTextViews'", TextView.class)});
  }
}
