// Stand-in replacement of the outside SDK's pass-through: settings a bid carries for the SDK (here its reward).
package org.prebid.mobile.rendering.models.openrtb.bidRequests;

import org.json.JSONObject;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.interstitial.rewarded.Reward;

public class MobileSdkPassThrough {
    private final Reward reward;

    public MobileSdkPassThrough(JSONObject passThrough) {
        JSONObject json = passThrough.optJSONObject("reward");
        reward = json == null ? null : new Reward(json.optString("type"), json.optInt("count"));
    }

    public void modifyAdUnitConfiguration(AdUnitConfiguration config) {
        if (reward != null) {
            config.getRewardManager().setReward(reward);
        }
    }
}
