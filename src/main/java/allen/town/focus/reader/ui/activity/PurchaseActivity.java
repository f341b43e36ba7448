/*
 * Shows the upgrade screen and drives purchases through a PurchaseManager created in onCreate and
 * released in onDestroy. Unless launched with the alipayRemoveAd extra, it checks subscription
 * status on an io thread and, on the main thread, shows either the purchase buttons or the
 * already-pro tip; when not subscribed it then loads SKU prices onto the buttons. Each button
 * starts a purchase, and every successful result goes through onPurchaseSuccess, which switches
 * the screen to the subscribed state and posts a DownloadEvent. The status, price and purchase
 * streams are collected in one CompositeSubscription that is unsubscribed on destroy.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.core.service.AliPayService;
import allen.town.core.service.GooglePayService;
import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.event.DownloadEvent;
import allen.town.focus.reader.ui.activity.util.StatusBarHelper;
import allen.town.focus.reader.ui.fragment.RestoreAlipayFragment;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.util.Logger;
import allen.town.focus_purchase.iap.PurchaseManager;
import allen.town.focus_purchase.iap.PurchaseManagerProvider;
import allen.town.focus_purchase.iap.util.PurchaseUtils;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import com.android.billingclient.api.SkuDetails;
import com.wyjson.router.GoRouter;

import java.util.List;

import org.json.JSONException;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PurchaseActivity extends ThemedActivity {

    @BindView(R.id.purchase_sub_yearly_button)
    Button purchaseYearlyButton;
    @BindView(R.id.purchase_sub_quaterly_button)
    Button purchaseQuaterlyButton;
    @BindView(R.id.purchase_sub_monthly_button)
    Button purchaseMonthlyButton;
    @BindView(R.id.subscribe_container)
    View subscribeContainer;
    @BindView(R.id.already_pro_iv)
    ImageView alreadyProIv;
    @BindView(R.id.already_pro_tip)
    View alreadyProText;
    @BindView(R.id.price_text)
    TextView priceText;
    @BindView(R.id.expired_time)
    TextView expiredTime;
    @BindView(R.id.alreay_purchase)
    TextView alreayPurchase;
    @BindView(R.id.purchase_tip)
    TextView purchaseTipTv;

    /**
     * Besides the upgrade images, this list also holds already_pro_iv, which is placed after
     * upgradeImage14, so that icon is tinted and hidden together with the feature icons.
     */
    @BindViews({R.id.upgradeImage0, R.id.upgradeImage1, R.id.upgradeImage2, R.id.upgradeImage3,
            R.id.upgradeImage4, R.id.upgradeImage5, R.id.upgradeImage6, R.id.upgradeImage7,
            R.id.upgradeImage8, R.id.upgradeImage9, R.id.upgradeImage10, R.id.upgradeImage11,
            R.id.upgradeImage12, R.id.upgradeImage13, R.id.upgradeImage14, R.id.already_pro_iv,
            R.id.upgradeImage15, R.id.upgradeImage16, R.id.upgradeImage17, R.id.upgradeImage18,
            R.id.upgradeImage19, R.id.upgradeImage20})
    List<ImageView> actionsIcons;
    @BindViews({R.id.upgradeText0, R.id.upgradeText1, R.id.upgradeText2, R.id.upgradeText3,
            R.id.upgradeText4, R.id.upgradeText5, R.id.upgradeText6, R.id.upgradeText7,
            R.id.upgradeText8, R.id.upgradeText9, R.id.upgradeText10, R.id.upgradeText11,
            R.id.upgradeText12, R.id.upgradeText13, R.id.upgradeText14, R.id.upgradeText15,
            R.id.upgradeText16, R.id.upgradeText17, R.id.upgradeText18, R.id.upgradeText19,
            R.id.upgradeText20})
    List<TextView> actionsTextViews;

    /**
     * Holds the status, price and purchase subscriptions so onDestroy can cancel them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private PurchaseManager purchaseManager;
    /**
     * Read from the intent in onCreate; when true the screen offers a single remove-ads purchase
     * instead of the subscription options.
     */
    private boolean alipayRemoveAd = false;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_purchase);

        ButterKnife.bind(this);
        StatusBarHelper.apply(this);
        purchaseManager = PurchaseManagerProvider.create(this);

        this.alipayRemoveAd = getIntent().getBooleanExtra("alipayRemoveAd", false);
        // Hides every feature row, then shows only the first image and text pair again.
        if (this.alipayRemoveAd) {
            ViewCollections.run(actionsIcons, (view, index) ->
                    view.setVisibility(View.GONE));
            ViewCollections.run(actionsTextViews, (view, index) ->
                    view.setVisibility(View.GONE));
            findViewById(R.id.upgradeText0).setVisibility(View.VISIBLE);
            findViewById(R.id.upgradeImage0).setVisibility(View.VISIBLE);
        }
        // Pads the container's bottom by whichever is taller, the keyboard or the navigation bar,
        // so the buttons stay visible. The other paddings are kept, and the insets are returned
        // unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container), new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {

                Insets systemBarsInsets = insets.getInsets(
                        WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.navigationBars()
                );

                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        systemBarsInsets.bottom
                );

                return insets;
            }
        });

        // Makes links inside the purchase tip text clickable.
        purchaseTipTv.setMovementMethod(LinkMovementMethod.getInstance());
        if (MyApp.getInstance().isAlipayFlavor()) {
            purchaseTipTv.setVisibility(View.GONE);
        }

        // Tints all icons, including already_pro_iv, with the theme's primary color.
        ViewCollections.run(actionsIcons, (view, index) -> tintActionIcon(view, index));

        purchaseYearlyButton.setOnClickListener(this::purchaseYearly);
        purchaseMonthlyButton.setOnClickListener(this::purchaseMonthly);
        purchaseQuaterlyButton.setOnClickListener(this::purchaseQuarterly);

        // The status result arrives on the main thread through onSubscriptionStatus; a failure
        // goes to onSubscriptionStatusError, which still shows the purchase options.
        if (!alipayRemoveAd) {
            subscriptions.add(purchaseManager
                    .checkSubscription()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onSubscriptionStatus, this::onSubscriptionStatusError));
        } else {
            // Remove-ad mode skips the status check, shows the purchase container and leaves only
            // the yearly button, labelled with a fixed word and the AliPayService app id. Passing
            // false here also runs refreshPurchaseState.
            updateSubscribeContainer(false);
            purchaseQuaterlyButton.setVisibility(View.GONE);
            purchaseMonthlyButton.setVisibility(View.GONE);
            purchaseYearlyButton.setVisibility(View.VISIBLE);
            purchaseYearlyButton.setText(String.format("%s %s", "终生", GoRouter.getInstance().getService(AliPayService.class).getAppId()));
        }
    }

    /**
     * The quarterly button buys the GooglePayService merchant id, the same id updateSkuPrices uses
     * to price this button. Errors are only logged.
     */
    private void purchaseQuarterly(View view) {
        subscriptions.add(purchaseManager
                .purchase(this, GoRouter.getInstance().getService(GooglePayService.class).getMerchantId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onQuarterlyPurchaseResult, error -> Logger.error(error, "There was an error while purchasing supporter item")));
    }


    /**
     * SRC_IN replaces the icon's colors with the primary color and keeps its alpha; the index is
     * not used.
     */
    private void tintActionIcon(View view, int index) {
        ImageView actionIcon = (ImageView) view;
        actionIcon.setColorFilter(ThemeUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Prices are fetched only when not subscribed. If that fetch fails, the error is logged and
     * the buttons keep their layout text.
     */
    private void onSubscriptionStatus(Boolean subscribed) {
        updateSubscribeContainer(subscribed);
        if (!subscribed) {
            subscriptions.add(purchaseManager
                    .querySkuDetails()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateSkuPrices, error -> Logger.info(error, "There was an error while retrieving supporter sub item")));
        }
    }

    /**
     * Treats a failed check as not subscribed, so the user can still reach the purchase buttons
     * after the snackbar about Google services.
     */
    private void onSubscriptionStatusError(Throwable e) {
        UiHelper.showSnack(this, R.string.google_service_not_install, 0);
        updateSubscribeContainer(false);

        Logger.error(e, "There was an error while retrieving supporter status");
    }

    /**
     * Shows either the already-pro tip or the purchase container, never both, and then refreshes
     * the Alipay-specific expiry and restore views.
     */
    private void updateSubscribeContainer(boolean subscribed) {
        Logger.debug("updateSubScribeContainer %s", subscribed);
        if (subscribed) {
            alreadyProText.setVisibility(View.VISIBLE);
            subscribeContainer.setVisibility(View.GONE);
        } else {
            alreadyProText.setVisibility(View.GONE);
            subscribeContainer.setVisibility(View.VISIBLE);
        }
        refreshPurchaseState();
    }

    /**
     * Each SKU id is compared with the GooglePayService ids, and its price is appended to the
     * matching label; for example, a SKU equal to getSubscriptionId priced "$9.99" makes the
     * yearly button read the subscribe_yearly string followed by " $9.99". The lifetime SKU and
     * the product name both write to the monthly button, so if both are returned, the one later in
     * the list wins. Any other id is logged.
     */
    private void updateSkuPrices(List<SkuDetails> skuDetails) {
        for (SkuDetails details : skuDetails) {
            if (GoRouter.getInstance().getService(GooglePayService.class).getMerchantId().equals(details.getSku())) {
                purchaseQuaterlyButton.setText(String.format("%s %s", getString(R.string.subscribe_quaterly), details.getPrice()));
            } else if (GoRouter.getInstance().getService(GooglePayService.class).getSubscriptionId().equals(details.getSku())) {
                purchaseYearlyButton.setText(String.format("%s %s", getString(R.string.subscribe_yearly), details.getPrice()));
            } else if (GoRouter.getInstance().getService(GooglePayService.class).getLifetimeSku().equals(details.getSku())) {
                purchaseMonthlyButton.setText(String.format("%s %s", getString(R.string.subscribe_monthly), details.getPrice()));
            } else if (GoRouter.getInstance().getService(GooglePayService.class).getProductName().equals(details.getSku())) {
                purchaseMonthlyButton.setText(String.format("%s %s", getString(R.string.subscribe_weekly), details.getPrice()));
            } else {
                Logger.warn("unknown sku %s", details.getSku());
            }
        }
    }

    /**
     * Applies only to the Alipay flavor. The expiry line is shown when the manager reports a time
     * and the screen is not in remove-ad mode. The restore link appears once the purchase count is
     * above zero, and it replaces the listener on every refresh.
     */
    private void refreshPurchaseState() {
        if (MyApp.getInstance().isAlipayFlavor()) {
            String expired = purchaseManager.getExpiredTime();
            if (expired != null && !alipayRemoveAd) {
                expiredTime.setVisibility(View.VISIBLE);
                expiredTime.setText(String.format("%s%s", getString(R.string.expired_time), expired));
            }

            if (purchaseManager.getPurchaseCount() > 0) {
                alreayPurchase.setText(R.string.restore_tip);
                alreayPurchase.setOnClickListener(new View.OnClickListener() {

                    private void showRestore(Subscriber<? super Boolean> subscriber) {
                        new RestoreAlipayFragment(subscriber).show(getSupportFragmentManager());
                    }

                    private void onQueryResult(Boolean result) {
                        if (result) {
                            notifyPurchaseSuccess(PurchaseActivity.this);
                        } else {
                            UiHelper.showSnack(PurchaseActivity.this, R.string.query_alipay_order_no, 0);
                        }
                    }

                    private void onQueryError(Throwable error) {
                        UiHelper.showSnack(PurchaseActivity.this, R.string.query_alipay_order_failed, 0);
                        Logger.error(error, "There was an error while purchasing supporter item");
                    }

                    @Override
                    public void onClick(View v) {
                        // showRestore hands the subscriber to RestoreAlipayFragment, which emits
                        // the query result through it; that Boolean is delivered on the main
                        // thread to onQueryResult, and errors go to onQueryError.
                        Observable
                                .<Boolean>create(this::showRestore)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::onQueryResult, this::onQueryError);
                    }
                });
            }
        }


    }

    /**
     * Unsubscribing stops late status, price or purchase results from touching views after
     * destroy; the manager is then released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
        purchaseManager.release();
    }

    @OnClick(R.id.back)
    public void pressBack() {
        finish();
    }


    /**
     * In normal mode this buys the GooglePayService subscription id. In remove-ad mode it builds a
     * SkuDetails from JSON made of the first GooglePayService SKU, the type "subs" and the
     * AliPayService app id, and tags the purchase "remove_ads".
     */
    private void purchaseYearly(View view) {
        if (!alipayRemoveAd) {
            subscriptions.add(purchaseManager
                    .purchase(this, GoRouter.getInstance().getService(GooglePayService.class).getSubscriptionId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onYearlyPurchaseResult, error -> Logger.error(error, "There was an error while purchasing supporter item")));
        } else {
            try {
                subscriptions
                        .add(purchaseManager
                                .purchase(this,
                                        new SkuDetails(PurchaseUtils.buildSkuJson((String) GoRouter.getInstance().getService(GooglePayService.class).getSkus().get(0), "subs", GoRouter.getInstance().getService(AliPayService.class).getAppId())),
                                        "remove_ads")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::onRemoveAdsResult, error -> Logger.error(error, "There was an error while purchasing supporter item")));
            } catch (JSONException e) {
                // If building the SKU JSON fails, no purchase is started and only a warning is
                // logged.
                Logger.warn("alipay remove ad failed ", e);
            }

        }
    }

    private void purchaseMonthly(View view) {
        subscriptions.add(purchaseManager
                .purchase(this, GoRouter.getInstance().getService(GooglePayService.class).getLifetimeSku())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMonthlyPurchaseResult, error -> Logger.error(error, "There was an error while purchasing supporter item")));
    }

    /**
     * A false result, such as a cancelled or failed purchase, leaves the screen unchanged.
     */
    private void onQuarterlyPurchaseResult(boolean success) {
        if (success) {
            onPurchaseSuccess();
        }
    }

    private void onYearlyPurchaseResult(boolean success) {
        if (success) {
            onPurchaseSuccess();
        }
    }

    private void onRemoveAdsResult(boolean success) {
        if (success) {
            onPurchaseSuccess();
        }
    }

    private void onMonthlyPurchaseResult(boolean success) {
        if (success) {
            onPurchaseSuccess();
        }
    }


    /**
     * Static entry that the restore link's anonymous listener calls to run the same success path
     * as a direct purchase.
     */
    static void notifyPurchaseSuccess(PurchaseActivity activity) {
        activity.onPurchaseSuccess();
    }

    /**
     * Shows a thanks snackbar, switches to the already-pro view and posts a DownloadEvent on the
     * app event bus.
     */
    private void onPurchaseSuccess() {
        UiHelper.showSnack(this, R.string.thanks_purchase, 0);

        updateSubscribeContainer(true);
        MyApp.getEventBus(this).post(new DownloadEvent());
    }
}
