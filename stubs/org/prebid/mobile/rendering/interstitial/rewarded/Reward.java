// Stand-in replacement of the outside SDK's reward: what the winning bid grants the user.
package org.prebid.mobile.rendering.interstitial.rewarded;

public class Reward {
    private final String type;
    private final int count;

    public Reward(String type, int count) {
        this.type = type;
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return count + " " + type;
    }
}
