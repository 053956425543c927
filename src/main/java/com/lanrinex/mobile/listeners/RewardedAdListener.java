/*
 * Declares the callbacks an app implements to follow a rewarded ad through loading, display,
 * clicks, closing, failure and reward; each one receives the ad's AdInfo.
 */
package com.lanrinex.mobile.listeners;

import com.lanrinex.mobile.data.AdInfo;

import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.interstitial.rewarded.Reward;

/**
 * The app's callbacks for fetching and showing a rewarded ad.
 */
public interface RewardedAdListener {

    void onAdLoaded(AdInfo adInfo);

    void onAdDisplayed(AdInfo adInfo);

    void onAdFailed(AdInfo adInfo, AdException exception);

    void onAdClicked(AdInfo adInfo);

    void onAdClosed(AdInfo adInfo);

    void onUserEarnedReward(AdInfo adInfo, Reward reward);
}
