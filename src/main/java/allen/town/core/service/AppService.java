/*
 * Declares an ARouter provider reporting whether the app is on its first launch.
 */
package allen.town.core.service;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * APP服务
 */

public interface AppService extends IProvider {
    boolean isFirstLaunch();
}
