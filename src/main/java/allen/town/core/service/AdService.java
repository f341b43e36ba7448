/*
 * Declares an ARouter provider that supplies interstitial, banner and reward ad ID strings.
 */
package allen.town.core.service;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * 广告服务
 */
public interface AdService extends IProvider {
    String getInterstitialAdId();

    String getBannerAdId();

    String getRewardAdId();
}
