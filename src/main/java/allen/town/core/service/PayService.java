/*
 * Declares an ARouter payment provider that reports subscription, premium and purchase state, plus
 * a nested helper for calls with defaulted arguments. PayServiceDefaults.isPurchase fills in a
 * left-out boolean from a bit mask, then delegates to the service's own isPurchase.
 */
package allen.town.core.service;

import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * 支付服务
 */

public interface PayService extends IProvider {

    Class<? extends Object>[] getPurchaseClasses();
    boolean isSubscribed();
    boolean isPremium();
    boolean isPurchase(Context context, boolean isCleanup);
    String getPayKey();

    int getPayType();

    void setPremium(boolean isPremium);

    boolean isRestored();

    void setDebugMode(boolean isDebug);

    final class PayServiceDefaults {
        /**
         * A non-null trailing object is rejected with UnsupportedOperationException; otherwise
         * mask 3 also forces needQuery to true because bit 2 is set, while mask 1 or 0 keeps the
         * value passed in.
         */
        public static boolean isPurchase(PayService payService, Context context, boolean needQuery, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: isPurchase");
            }
            // Bit 2 of the mask marks the second argument as left out; it then defaults to true.
            if ((i & 2) != 0) {
                needQuery = true;
            }
            return payService.isPurchase(context, needQuery);
        }

        /**
         * Ignores the service it is given and returns false in every case.
         */
        public static boolean isPurchaseDefault(PayService payService) {
            return false;
        }
    }
}
