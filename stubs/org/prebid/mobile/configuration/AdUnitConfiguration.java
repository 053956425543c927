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

    /**
     * The stand-ins read nothing more of a bid's response through the configuration: its format is
     * set by the caller, its reward by MobileSdkPassThrough.
     */
    public void modifyUsingBidResponse(BidResponse bidResponse) {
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
