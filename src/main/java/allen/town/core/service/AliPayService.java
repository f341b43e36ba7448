/*
 * Declares an ARouter provider exposing a single signing key string.
 */
package allen.town.core.service;

import com.alibaba.android.arouter.facade.template.IProvider;

public interface AliPayService extends IProvider {
    String getSignKey();
}
