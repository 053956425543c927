// Stand-in replacement of the outside SDK's ad unit configuration: what one ad unit, or one bid of it, is set up with.
package org.prebid.mobile.configuration;

import org.prebid.mobile.api.data.AdFormat;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.interstitial.rewarded.RewardManager;

public class AdUnitConfiguration implements Cloneable {
    /** The chain's position of this bid's ad when it is shown; they feed the ad's label. */
    public int totalLoadedAds;
    public int adIndex;

    private final String configId;
    private String impOrtbConfig;
    private AdFormat adFormat = AdFormat.INTERSTITIAL;
    private RewardManager rewardManager = new RewardManager();

    public AdUnitConfiguration(String configId) {
        this.configId = configId;
    }

    public String getConfigId() {
        return configId;
    }

    public String getImpOrtbConfig() {
        return impOrtbConfig;
    }

    public void setImpOrtbConfig(String impOrtbConfig) {
        this.impOrtbConfig = impOrtbConfig;
    }

    public void setAdFormat(AdFormat adFormat) {
        this.adFormat = adFormat;
    }

    public RewardManager getRewardManager() {
        return rewardManager;
    }

    /** Takes the format of the response's winning bid. */
    public void modifyUsingBidResponse(BidResponse bidResponse) {
        if (bidResponse != null && bidResponse.getWinningBid() != null) {
            adFormat = bidResponse.isVideo() ? AdFormat.VAST : AdFormat.INTERSTITIAL;
        }
    }

    /** A shallow copy: the copy shares the reward manager, so a reward applied to it reaches the ad unit. */
    @Override
    public AdUnitConfiguration clone() {
        try {
            return (AdUnitConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
