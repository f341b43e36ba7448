// Stand-in for the maker's purchase module (not available): Play Billing purchases of the pro and remove-ads products.
package allen.town.focus_purchase.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.wyjson.router.GoRouter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import allen.town.core.service.GooglePayService;
import allen.town.focus_common.util.Logger;
import rx.Observable;
import rx.Subscriber;

/**
 * Talks to Play Billing: the subscription state, the store details of the products GooglePayService
 * names, and purchase flows. Without a reachable store every call ends in a SupporterException, so
 * the user stays unpaid.
 */
public class PurchaseManager {
    private final Context context;
    private final BillingClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Subscriber<? super Boolean> purchaseSubscriber;
    private String purchaseSku;
    private int purchaseCount;

    PurchaseManager(Context context) {
        this.context = context.getApplicationContext();
        this.client = BillingClient.newBuilder(this.context)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
    }

    /** Connects once; emits the ready client or fails with a SupporterException. */
    private Observable<BillingClient> connect() {
        return Observable.unsafeCreate(subscriber -> {
            if (client.isReady()) {
                subscriber.onNext(client);
                subscriber.onCompleted();
                return;
            }
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        subscriber.onNext(client);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(failure("billing setup", result));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    subscriber.onError(new SupporterException("billing service disconnected"));
                }
            });
        });
    }

    private static SupporterException failure(String what, BillingResult result) {
        return new SupporterException(what + " failed: " + result.getResponseCode() + " " + result.getDebugMessage());
    }

    /** Whether the user owns a purchased subscription; also counts the owned subscriptions. */
    public Observable<Boolean> checkSubscription() {
        return connect().flatMap(ready -> Observable.unsafeCreate(subscriber ->
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        subscriber.onError(failure("purchase query", result));
                        return;
                    }
                    int count = 0;
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            count++;
                        }
                    }
                    purchaseCount = count;
                    subscriber.onNext(count > 0);
                    subscriber.onCompleted();
                })));
    }

    /** The store details of every product GooglePayService names, subscriptions and one-time products. */
    public Observable<List<SkuDetails>> querySkuDetails() {
        GooglePayService service = GoRouter.getInstance().getService(GooglePayService.class);
        Set<String> ids = new LinkedHashSet<>();
        ids.add(service.getMonthlySku());
        ids.add(service.getYearlySku());
        ids.add(service.getSubscriptionId());
        ids.add(service.getMerchantId());
        ids.add(service.getProductName());
        ids.add(service.getLifetimeSku());
        ids.addAll(service.getSkus());
        List<String> idList = new ArrayList<>(ids);
        return connect().flatMap(ready -> Observable.concat(
                        queryDetails(idList, BillingClient.SkuType.SUBS),
                        queryDetails(idList, BillingClient.SkuType.INAPP))
                .collect(ArrayList<SkuDetails>::new, ArrayList::addAll)
                .map(list -> (List<SkuDetails>) list));
    }

    private Observable<List<SkuDetails>> queryDetails(List<String> ids, String type) {
        return Observable.unsafeCreate(subscriber ->
                client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build(),
                        (result, details) -> {
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                subscriber.onError(failure("product query", result));
                                return;
                            }
                            subscriber.onNext(details == null ? new ArrayList<>() : details);
                            subscriber.onCompleted();
                        }));
    }

    /** Buys product sku (looked up in the store); true when bought, false when the user cancelled. */
    public Observable<Boolean> purchase(Activity activity, String sku) {
        return querySkuDetails().flatMap(details -> {
            for (SkuDetails detail : details) {
                if (detail.getSku().equals(sku)) {
                    return purchase(activity, detail, sku);
                }
            }
            return Observable.error(new SupporterException("unknown product " + sku));
        });
    }

    /** Buys the product of details (tag names the purchase in the log); true when bought, false when cancelled. */
    public Observable<Boolean> purchase(Activity activity, SkuDetails details, String tag) {
        return connect().flatMap(ready -> Observable.unsafeCreate(subscriber -> {
            Logger.info("purchase %s (%s)", details.getSku(), tag);
            purchaseSubscriber = subscriber;
            purchaseSku = details.getSku();
            mainHandler.post(() -> {
                BillingResult result = client.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(details).build());
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    finishPurchase(null, failure("billing flow", result));
                }
            });
        }));
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            finishPurchase(false, null);
            return;
        }
        if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            finishPurchase(null, failure("purchase", result));
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(purchaseSku)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build(),
                            ack -> Logger.info("purchase acknowledged: %s", ack.getResponseCode()));
                }
                purchaseCount++;
                finishPurchase(true, null);
                return;
            }
        }
        // Bought but not yet paid (a pending purchase): not granted.
        finishPurchase(false, null);
    }

    private void finishPurchase(Boolean bought, Throwable error) {
        Subscriber<? super Boolean> subscriber = purchaseSubscriber;
        purchaseSubscriber = null;
        if (subscriber == null) {
            return;
        }
        if (error != null) {
            subscriber.onError(error);
        } else {
            subscriber.onNext(bought);
            subscriber.onCompleted();
        }
    }

    /** When the Alipay subscription runs out; Play purchases have none, so null. */
    public String getExpiredTime() {
        return null;
    }

    /** The purchases known owned (from the last subscription check and purchases since). */
    public int getPurchaseCount() {
        return purchaseCount;
    }

    public void release() {
        client.endConnection();
    }
}
