// Stand-in replacement of the outside SDK's reward manager: the ad unit's reward, granted once.
package org.prebid.mobile.rendering.interstitial.rewarded;

public class RewardManager {
    private Reward reward;
    private boolean userRewardedAlready;

    public Reward getReward() {
        return reward;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }

    public boolean getUserRewardedAlready() {
        return userRewardedAlready;
    }

    public void setUserRewardedAlready(boolean userRewardedAlready) {
        this.userRewardedAlready = userRewardedAlready;
    }
}
