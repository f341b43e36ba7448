// Stand-in for the maker's purchase module (not available): Alipay order lookup, whose order server is not part of this build.
package allen.town.focus_purchase;

import android.content.Context;

import allen.town.focus_common.util.Logger;
import rx.Observable;

public class PurchaseClient {
    public PurchaseClient(Context context) {
    }

    /** Whether orderId is a paid Alipay order. No order server is reachable here, so no order is ever found. */
    public Observable<Boolean> queryAlipayOrder(String orderId) {
        return Observable.fromCallable(() -> {
            Logger.info("alipay order %s: no order server, not found", orderId);
            return false;
        });
    }
}
