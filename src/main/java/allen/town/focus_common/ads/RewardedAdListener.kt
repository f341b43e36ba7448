package allen.town.focus_common.ads

/**
 * Follows one showing of a rewarded ad.
 */
interface RewardedAdListener {
    /** The ad is gone (closed, or it could not be shown); isEarned tells whether the reward was earned. */
    fun onFinished(isEarned: Boolean)

    /** The user watched enough of the ad to earn the reward. */
    fun onUserEarnedReward()
}
