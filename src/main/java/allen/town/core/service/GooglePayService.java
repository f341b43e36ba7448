/*
 * Declares an ARouter provider whose methods each return one string of purchase data: IDs, keys,
 * tokens, price text or receipt data.
 */
package allen.town.core.service;

import com.alibaba.android.arouter.facade.template.IProvider;

public interface GooglePayService extends IProvider {
    String getProductId();
    String getSubscriptionId();
    String getPublicKey();
    String getMerchantId();
    String getOrderId();
    String getPurchaseToken();
    String getSkuList();
    String getPriceText();

    String getReceiptData();
}
