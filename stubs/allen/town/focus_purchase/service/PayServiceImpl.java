// Stand-in for the maker's pay module (not available): the pay service, answering unpaid; never grants pro.
package allen.town.focus_purchase.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import allen.town.core.service.PayService;

public class PayServiceImpl implements PayService {
    private static final String PURCHASE_ACTIVITY = "allen.town.focus.reader.ui.activity.PurchaseActivity";

    @Override
    public void init() {
    }

    @Override
    public Class<?>[] getPaidClasses() {
        return new Class<?>[0];
    }

    @Override
    public boolean isPaid() {
        return false;
    }

    @Override
    public boolean isSubscribed() {
        return false;
    }

    /** Always false; with gotoPro and a context the user is sent to the purchase screen. */
    @Override
    public boolean isPurchase(Context context, boolean gotoPro) {
        if (gotoPro && context != null) {
            Intent intent = new Intent().setClassName(context, PURCHASE_ACTIVITY);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return false;
    }

    @Override
    public String getProductId() {
        return "";
    }

    @Override
    public int getPayType() {
        return 0;
    }

    /** Ignored: this stand-in never records a purchase. */
    @Override
    public void setPurchased(boolean purchase) {
    }

    /** Ignored: there is no trial. */
    @Override
    public void setTrialActive(boolean purchase) {
    }
}
