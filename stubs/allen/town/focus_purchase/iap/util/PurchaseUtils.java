// Stand-in for the maker's purchase module (not available): builds SkuDetails JSON for products not read from the store.
package allen.town.focus_purchase.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseUtils {
    private PurchaseUtils() {
    }

    /** SkuDetails JSON of product sku of type ("subs" or "inapp"), sold under the payment app id appId. */
    public static String buildSkuJson(String sku, String type, String appId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", sku);
        json.put("type", type);
        json.put("appId", appId);
        return json.toString();
    }
}
