// Stand-in for the maker's purchase module (not available): hands out the Play Billing purchase manager.
package allen.town.focus_purchase.iap;

import android.content.Context;

public final class PurchaseManagerProvider {
    private PurchaseManagerProvider() {
    }

    /** A new manager with its own billing connection; release() it when done. */
    public static PurchaseManager create(Context context) {
        return new PurchaseManager(context);
    }
}
