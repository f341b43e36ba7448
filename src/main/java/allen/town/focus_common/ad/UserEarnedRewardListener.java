/*
 * Adapts the Google Mobile Ads reward callback: when the user earns a reward, the reward item is
 * passed along with the stored AdManager to RewardedAdHelper.handleReward.
 */
package allen.town.focus_common.ad;

import allen.town.focus_common.ads.AdManager;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public final class UserEarnedRewardListener implements OnUserEarnedRewardListener{

    public final AdManager adManager;

    public UserEarnedRewardListener(AdManager adManager){
        this.adManager = adManager;
    }

    @Override
    public final void onUserEarnedReward(RewardItem item){
        RewardedAdHelper.handleReward(adManager, item);
    }
}
