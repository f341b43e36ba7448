package allen.town.focus.reader;

import allen.town.focus_purchase.iap.SupporterManager;

/**
 * RxJava 1 Action1 that binds one SupporterManager when constructed and, for each emitted
 * Throwable, calls MyApp.notifyRemoveAdsCheckError with that manager and the error.
 */
public final class PurchaseThrowableAction  implements rx.functions.Action1 {
    public final SupporterManager $purchaseManager;

    public PurchaseThrowableAction(SupporterManager supporterManager) {
        this.$purchaseManager = supporterManager;
    }

    @Override
    public final void call(Object obj) {
        // An item that is not a Throwable throws ClassCastException here.
        MyApp.notifyRemoveAdsCheckError(this.$purchaseManager, (Throwable) obj);
    }
}
