// Stand-in for the maker's pay module (not available): the Play product ids of this build (no store listing is reachable).
package allen.town.focus_purchase.service;

import java.util.Arrays;
import java.util.List;

import allen.town.core.service.GooglePayService;

public class GooglePayServiceImpl implements GooglePayService {
    @Override
    public void init() {
    }

    /** No licence key: purchase signatures are not checked here. */
    @Override
    public String getPublicKey() {
        return "";
    }

    @Override
    public String getMonthlySku() {
        return "pro_monthly";
    }

    @Override
    public String getYearlySku() {
        return "pro_yearly";
    }

    /** The remove-ads products, in the order modest, suggested, generous. */
    @Override
    public List<String> getSkus() {
        return Arrays.asList("remove_ads_modest", "remove_ads_suggested", "remove_ads_generous");
    }

    @Override
    public String getLifetimeSku() {
        return "pro_lifetime";
    }

    /** No purchase was made, so there is no token. */
    @Override
    public String getPurchaseToken() {
        return "";
    }

    @Override
    public String getMerchantId() {
        return "pro_quarterly";
    }

    @Override
    public String getSubscriptionId() {
        return "pro_yearly";
    }

    @Override
    public String getProductName() {
        return "pro_weekly";
    }
}
