package com.lanrinex.mobile;

import static com.lanrinex.mobile.KnxRewardedAdManagerTest.adView;
import static com.lanrinex.mobile.KnxRewardedAdManagerTest.await;

import android.app.Activity;

import com.lanrinex.mobile.data.AdInfo;
import com.lanrinex.mobile.data.AuctionResult;
import com.lanrinex.mobile.data.ErrorInfo;
import com.lanrinex.mobile.listeners.AdRequestListener;
import com.lanrinex.mobile.listeners.RewardedAdListener;
import com.lanrinex.mobile.standin.StandInAdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.interstitial.rewarded.Reward;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays an app that shows a rewarded ad from the stand-in ad server, printing every callback.
 * Run it with: mvn -q test -Dtest=RewardedAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdExample {
    /**
     * Names of the callbacks received, which the await conditions poll.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The server must be running and its URL set before the manager sends any request.
        StandInAdServer server = new StandInAdServer("stubs/demand.json");
        PrebidMobile.setServerUrl(server.getUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        KnxRewardedAdManager manager = new KnxRewardedAdManager(activity, "rewarded-main");
        manager.setAdRequestListener(new AdRequestListener() {
            public void onRequestSuccess(AuctionResult auctionResult) {
                print("onRequestSuccess", auctionResult.getJsonObject());
            }

            public void onRequestFailed(String adUnitId, ErrorInfo errorInfo) {
                print("onRequestFailed", errorInfo.getMessage());
            }
        });
        manager.setAdListener(new RewardedAdListener() {
            public void onAdLoaded(AdInfo adInfo) {
                print("onAdLoaded", adInfo.getJsonObject());
            }

            public void onAdDisplayed(AdInfo adInfo) {
                print("onAdDisplayed", adInfo.getJsonObject());
            }

            public void onAdFailed(AdInfo adInfo, AdException exception) {
                print("onAdFailed", exception.getMessage());
            }

            public void onAdClicked(AdInfo adInfo) {
                print("onAdClicked", adInfo.getJsonObject());
            }

            public void onAdClosed(AdInfo adInfo) {
                print("onAdClosed", adInfo.getJsonObject());
            }

            public void onUserEarnedReward(AdInfo adInfo, Reward reward) {
                print("onUserEarnedReward", reward);
            }
        });

        manager.fetchDemand();
        await(() -> callbacks.contains("onRequestSuccess"));
        manager.fetchAd();
        await(() -> callbacks.contains("onAdLoaded"));
        manager.showAd();
        // Only the first ad's creative is tapped, so a single onAdClicked is expected.
        System.out.println("app: on screen \"" + adView(0).getText() + "\", tapping the creative");
        adView(1).performClick();
        // Close is pressed for as long as the latest dialog is showing, so every ad in the chain
        // gets closed without hardcoding how many there are.
        while (ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("app: closing \"" + adView(0).getText() + "\"");
            adView(2).performClick();
        }

        // Waits for two win notices and two loaded events, one per rewarded-main winner, before
        // reading the server's records.
        await(() -> server.winNotices.size() == 2 && server.loadedEvents.size() == 2);
        System.out.println("ad server recorded: " + server.bidRequests.size() + " bid request(s), win notices "
                + server.winNotices + ", loaded events " + server.loadedEvents + ", error logs " + server.logs);
        // The server is stopped only at the end, so the printed records include everything the
        // flow sent.
        server.stop();
    }

    private void print(String callback, Object detail) {
        callbacks.add(callback);
        System.out.println(callback + ": " + detail);
    }
}
