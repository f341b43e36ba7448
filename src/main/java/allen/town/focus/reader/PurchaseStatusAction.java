package allen.town.focus.reader;

import allen.town.focus_purchase.iap.SupporterManager;

/**
 * RxJava 1 Action1 that binds one SupporterManager when constructed and, for each emitted Boolean,
 * calls MyApp.notifySupporterChecked with that manager and the flag.
 */
public final class PurchaseStatusAction  implements rx.functions.Action1 {
    public final SupporterManager $purchaseManager;

    public PurchaseStatusAction(SupporterManager supporterManager) {
        this.$purchaseManager = supporterManager;
    }

    @Override
    public final void call(Object obj) {
        // A null item casts to null and is passed on unchanged.
        MyApp.notifySupporterChecked(this.$purchaseManager, (Boolean) obj);
    }
}
