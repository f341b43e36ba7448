// Stand-in for the maker's purchase module (not available): asks Play Billing for the user's purchases.
package allen.town.focus_purchase.iap;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.wyjson.router.GoRouter;

import java.util.Collections;
import java.util.List;

import allen.town.core.service.GooglePayService;
import rx.Observable;

/**
 * Whether the user bought pro (a subscription) or ad removal (one of GooglePayService.getSkus()), as
 * Play Billing reports the owned purchases. Without a reachable store the answer is false.
 */
public class SupporterManager {
    private final Context context;

    public SupporterManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Observable<Boolean> checkSupporter() {
        return queryPurchases(BillingClient.ProductType.SUBS, null);
    }

    public Observable<Boolean> checkRemoveAds() {
        return queryPurchases(BillingClient.ProductType.INAPP,
                GoRouter.getInstance().getService(GooglePayService.class).getSkus());
    }

    private Observable<Boolean> queryPurchases(String productType, List<String> productIds) {
        return Observable.create(subscriber -> {
            BillingClient client = BillingClient.newBuilder(context)
                    .setListener((result, purchases) -> {
                    })
                    .enablePendingPurchases()
                    .build();
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult setup) {
                    if (setup.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        subscriber.onNext(false);
                        subscriber.onCompleted();
                        client.endConnection();
                        return;
                    }
                    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                            (result, purchases) -> {
                                subscriber.onNext(owns(purchases, productIds));
                                subscriber.onCompleted();
                                client.endConnection();
                            });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                }
            });
        });
    }

    private static boolean owns(List<Purchase> purchases, List<String> productIds) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && (productIds == null || !Collections.disjoint(purchase.getProducts(), productIds))) {
                return true;
            }
        }
        return false;
    }
}
