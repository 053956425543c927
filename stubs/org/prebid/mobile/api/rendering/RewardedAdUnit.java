// Stand-in replacement of the outside SDK's rewarded ad unit: runs the auction on the ad server that
// PrebidMobile points at, then loads and shows the winners through AdChainInterstitialController.
package org.prebid.mobile.api.rendering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.listeners.RewardedAdUnitListener;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.display.AdChainInterstitialController;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import org.prebid.mobile.rendering.bidding.interfaces.RewardedEventHandler;

public class RewardedAdUnit {
    private final Context context;
    private final AdUnitConfiguration config;
    private final RewardedEventHandler eventHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final InterstitialControllerListener controllerListener = createControllerListener();

    private RewardedAdUnitListener listener;
    private BidResponse bidResponse;
    private AdChainInterstitialController controller;
    private boolean loaded;
    private boolean destroyed;

    public RewardedAdUnit(Context context, String configId, RewardedEventHandler eventHandler) {
        this.context = context;
        this.config = new AdUnitConfiguration(configId);
        this.eventHandler = eventHandler;
    }

    public void setRewardedAdUnitListener(RewardedAdUnitListener listener) {
        this.listener = listener;
    }

    /** Every key of this JSON object goes into the bid request's imp. */
    public void setImpOrtbConfig(String ortbConfig) {
        config.setImpOrtbConfig(ortbConfig);
    }

    /** Posts the bid request off the main thread; its outcome reaches the event handler on the main thread. */
    public void loadAd() {
        new Thread(() -> {
            try {
                String ortbConfig = config.getImpOrtbConfig();
                JSONObject imp = ortbConfig == null ? new JSONObject() : new JSONObject(ortbConfig);
                // This stub names the ad unit by its config id in imp.tagid and builds no app,
                // device or regs objects, while the Prebid Mobile SDK names the stored imp through
                // imp.ext.prebid.storedrequest.id and fills in those objects.
                imp.put("id", "1").put("tagid", config.getConfigId()).put("instl", 1);
                JSONObject request = new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("imp", new JSONArray().put(imp));

                URL url = new URL(PrebidMobile.getServerUrl() + "/openrtb2/auction");
                // No connect or read timeout is set here, so a slow server holds this thread; the
                // SDK bounds its bid request by the timeout set on PrebidMobile.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    deliver(() -> eventHandler.onBidRequestFailed(new AdException(AdException.INTERNAL_ERROR,
                            "No bids for ad unit " + config.getConfigId())));
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("the ad server answered HTTP " + code);
                }
                String body;
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                BidResponse response = new BidResponse(body);
                deliver(() -> {
                    bidResponse = response;
                    eventHandler.onBidResponse(response);
                });
            } catch (IOException | JSONException e) {
                deliver(() -> eventHandler.onBidRequestFailed(new AdException(AdException.INTERNAL_ERROR,
                        "Bid request failed: " + e.getMessage())));
            }
        }).start();
    }

    /** Loads the winners of the last auction on the unit's one controller; with none, the controller reports the failure. */
    public void fetchAd() {
        loaded = false;
        if (controller == null) {
            try {
                controller = new AdChainInterstitialController(context, controllerListener);
            } catch (AdException e) {
                listener.onAdFailed(this, e);
                return;
            }
        }
        controller.loadAd(config, bidResponse);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (controller == null) {
            listener.onAdFailed(this, new AdException(AdException.INTERNAL_ERROR, "No ad fetched to show",
                    AdException.Stage.SHOW));
            return;
        }
        controller.show();
    }

    /** A result that arrives later is dropped. */
    public void destroy() {
        destroyed = true;
        if (controller != null) {
            controller.destroy();
        }
    }

    public BidResponse getBidResponse() {
        return bidResponse;
    }

    private void deliver(Runnable result) {
        mainHandler.post(() -> {
            if (!destroyed) {
                result.run();
            }
        });
    }

    private InterstitialControllerListener createControllerListener() {
        return new InterstitialControllerListener() {
            @Override
            public void onInterstitialReadyForDisplay() {
                loaded = true;
                listener.onAdLoaded(RewardedAdUnit.this);
            }

            @Override
            public void onInterstitialClicked() {
                listener.onAdClicked(RewardedAdUnit.this);
            }

            @Override
            public void onInterstitialFailedToLoad(AdException exception) {
                listener.onAdFailed(RewardedAdUnit.this, exception);
            }

            @Override
            public void onInterstitialDisplayed() {
                listener.onAdDisplayed(RewardedAdUnit.this);
            }

            @Override
            public void onInterstitialClosed() {
                listener.onAdClosed(RewardedAdUnit.this);
            }

            @Override
            public void onUserEarnedReward() {
                config.getRewardManager().setUserRewardedAlready(true);
                listener.onUserEarnedReward(RewardedAdUnit.this, config.getRewardManager().getReward());
            }
        };
    }
}
