/*
 * Runs a two-step rewarded ad flow around a RewardedAdUnit. fetchDemand() (or the deprecated
 * loadAd()) builds a fresh ad unit and starts the auction through its loadAd(). fetchAd() then
 * loads the creative on that unit. Two flags keep the steps from overlapping:
 * isProcessingAdRequest is set while the auction runs and cleared by the wrapped
 * AdRequestListener, and isFetchingAd is set by fetchAd() and cleared when the unit reports a load
 * or a failure. Unit events reach the caller's RewardedAdListener as AdInfo objects, and auction
 * outcomes reach the caller's AdRequestListener.
 */
package com.lanrinex.mobile;

import android.content.Context;

import com.lanrinex.mobile.data.AdInfo;
import com.lanrinex.mobile.data.AuctionResult;
import com.lanrinex.mobile.data.ErrorInfo;
import com.lanrinex.mobile.eventhandlers.KnxRewardedAdEventHandler;
import com.lanrinex.mobile.listeners.AdRequestListener;
import com.lanrinex.mobile.listeners.RewardedAdListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;
import org.prebid.mobile.LogUtil;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.RewardedAdUnit;
import org.prebid.mobile.api.rendering.listeners.RewardedAdUnitListener;
import org.prebid.mobile.logging.RemoteLogger;
import org.prebid.mobile.rendering.interstitial.rewarded.Reward;

public class KnxRewardedAdManager {
    private static final String TAG = KnxRewardedAdManager.class.getSimpleName();

    private final String adFormat = "REWARDED";
    private final String adUnitId;
    /**
     * The context is read only when a new ad unit is built, and the value read then, null if
     * collected, goes into the RewardedAdUnit constructor.
     */
    private final WeakReference<Context> weakContext;
    /**
     * Filled by setImpExtraParameter and used up by the next startAdRequest, which sends the
     * entries as JSON and clears them, so each entry applies to one auction only.
     */
    private final HashMap<String, Object> impExtraParams = new HashMap<>();

    /**
     * Both listeners are built once, when the field initializers run, and are attached to every
     * new ad unit. They read adListener and adRequestListener at callback time, so setting those
     * later still takes effect.
     */
    private final RewardedAdUnitListener rewardedAdUnitListener = createRewardedAdUnitListener();
    private final AdRequestListener wrappedAdRequestListener = createAdRequestListener();

    private RewardedAdUnit rewardedAdUnit;

    private boolean isFetchingAd = false;
    private boolean isProcessingAdRequest = false;
    /**
     * True only after loadAd(). A successful auction then calls fetchAd() without the caller
     * asking.
     */
    private boolean autoFetchAd = false;

    private AdRequestListener adRequestListener;
    private RewardedAdListener adListener;

    public KnxRewardedAdManager(Context context, String adUnitId) {
        this.adUnitId = adUnitId;

        weakContext = new WeakReference<>(context);
    }

    /**
     * The caller must wait for onRequestSuccess before calling fetchAd(), because fetchAd()
     * rejects calls while isProcessingAdRequest is still true.
     */
    public void fetchDemand() {
        autoFetchAd = false;
        startAdRequest();
    }

    /**
     * Needs an ad unit from a prior fetchDemand(). If there is none, or a fetch or an auction is
     * already running, only onAdFailed is called.
     */
    public void fetchAd() {
        if (rewardedAdUnit == null) {
            String message = "fetchAd: No ad unit available. Call fetchDemand() first to start bidding.";
            LogUtil.error(TAG, message);
            if (adListener != null) {
                adListener.onAdFailed(
                        new AdInfo(adUnitId, adFormat),
                        new AdException(AdException.INTERNAL_ERROR, message));
            }
            return;
        }

        // A fetch requested during a running auction or load is not queued. It is reported to the
        // caller as a failure.
        if (isFetchingAd || isProcessingAdRequest) {
            String message = isFetchingAd ? "fetchAd: Skipped. Ad is already fetching."
                    : "fetchAd: Skipped. Ad is already processing ad request.";
            LogUtil.error(TAG, message);
            if (adListener != null) {
                adListener.onAdFailed(
                        new AdInfo(adUnitId, adFormat),
                        new AdException(AdException.INTERNAL_ERROR, message));
            }
            return;
        }

        // Set before the unit's fetchAd so that a second call made while loading is rejected. Only
        // onAdLoaded and onAdFailed clear it.
        isFetchingAd = true;
        rewardedAdUnit.fetchAd();
    }

    /**
     * @deprecated Use {@link #fetchDemand()} to start demand fetching and use {@link #fetchAd()} instead
     */
    @Deprecated
    public void loadAd() {
        autoFetchAd = true;
        startAdRequest();
    }

    /**
     * The two rejection paths report to different listeners: a busy auction goes to
     * adRequestListener.onRequestFailed, and a busy fetch goes to adListener.onAdFailed. Neither
     * path changes any flag.
     */
    private void startAdRequest() {
        if (isProcessingAdRequest) {
            String message = "startAdRequest: Skipped. Ad is already processing ad request.";
            LogUtil.error(TAG, message);
            if (adRequestListener != null) {
                adRequestListener.onRequestFailed(adUnitId, new ErrorInfo(message));
            }
            return;
        }

        if (isFetchingAd) {
            String message = "startAdRequest: Skipped. Ad is already fetching.";
            LogUtil.error(TAG, message);
            if (adListener != null) {
                adListener.onAdFailed(
                        new AdInfo(adUnitId, adFormat),
                        new AdException(AdException.INTERNAL_ERROR, message));
            }
            return;
        }

        // Cleared only in the wrapped listener's onRequestSuccess or onRequestFailed, so later
        // requests stay rejected until one of those runs.
        isProcessingAdRequest = true;

        // Destroying existing ad unit
        if (rewardedAdUnit != null) {
            // Each new request replaces the unit, so an ad that was loaded from a prior request
            // but never shown is destroyed here.
            rewardedAdUnit.destroy();
            rewardedAdUnit = null;
        }

        KnxRewardedAdEventHandler eventHandler = new KnxRewardedAdEventHandler(adUnitId);
        // The event handler reports through the wrapped listener rather than the caller's, so the
        // auction flag is cleared before the outcome reaches the caller.
        eventHandler.setAdRequestListener(wrappedAdRequestListener);
        rewardedAdUnit = new RewardedAdUnit(weakContext.get(), adUnitId, eventHandler);
        rewardedAdUnit.setRewardedAdUnitListener(rewardedAdUnitListener);
        if (!impExtraParams.isEmpty()) {
            JSONObject json = new JSONObject(impExtraParams);
            rewardedAdUnit.setImpOrtbConfig(json.toString());
            impExtraParams.clear();
        }
        rewardedAdUnit.loadAd();
    }

    public boolean isRewardedAdReady() {
        return rewardedAdUnit != null && rewardedAdUnit.isLoaded();
    }

    public void showAd() {
        rewardedAdUnit.show();
    }

    public void destroy() {
        if (rewardedAdUnit != null) {
            rewardedAdUnit.destroy();
            rewardedAdUnit = null;
        }

        adRequestListener = null;
        adListener = null;
    }

    public void setImpExtraParameter(String key, Object value) {
        impExtraParams.put(key, value);
    }

    public void setAdRequestListener(AdRequestListener adRequestListener) {
        this.adRequestListener = adRequestListener;
    }

    public void setAdListener(RewardedAdListener adListener) {
        this.adListener = adListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    private RewardedAdUnitListener createRewardedAdUnitListener() {
        return new RewardedAdUnitListener() {
            @Override
            public void onAdLoaded(RewardedAdUnit rewardedAdUnit) {
                if (adListener != null) {
                    adListener.onAdLoaded(new AdInfo(adUnitId, adFormat));
                }
                // The flag is cleared only after the caller's callback returns. A fetchAd() made
                // from inside onAdLoaded is therefore still rejected as already fetching.
                isFetchingAd = false;
            }

            @Override
            public void onAdDisplayed(RewardedAdUnit rewardedAdUnit) {
                if (adListener != null) {
                    // Only this event passes the unit's bid response, so only displayed events
                    // carry auction details and revenue. The other events carry just the id and
                    // the format.
                    adListener.onAdDisplayed(new AdInfo(adUnitId, adFormat, rewardedAdUnit.getBidResponse()));
                }
            }

            @Override
            public void onAdFailed(RewardedAdUnit rewardedAdUnit, AdException e) {
                if (adListener != null) {
                    adListener.onAdFailed(new AdInfo(adUnitId, adFormat), e);
                }
                // As in onAdLoaded, the caller's onAdFailed runs while isFetchingAd is still true.
                isFetchingAd = false;

                // Every load failure is also sent to the remote logger together with whatever bid
                // response the unit holds.
                RemoteLogger.getInstance().logAdFailure(e, adUnitId, rewardedAdUnit.getBidResponse());
            }

            @Override
            public void onAdClicked(RewardedAdUnit rewardedAdUnit) {
                if (adListener != null) {
                    adListener.onAdClicked(new AdInfo(adUnitId, adFormat));
                }
            }

            @Override
            public void onAdClosed(RewardedAdUnit rewardedAdUnit) {
                if (adListener != null) {
                    adListener.onAdClosed(new AdInfo(adUnitId, adFormat));
                }
            }

            @Override
            public void onUserEarnedReward(RewardedAdUnit rewardedAdUnit, Reward reward) {
                if (adListener != null) {
                    adListener.onUserEarnedReward(new AdInfo(adUnitId, adFormat), reward);
                }
            }
        };
    }

    private AdRequestListener createAdRequestListener() {
        return new AdRequestListener() {
            @Override
            public void onRequestSuccess(AuctionResult auctionResult) {
                // Cleared before forwarding, so that both the caller's onRequestSuccess and the
                // auto-fetch below can call fetchAd() without being rejected.
                isProcessingAdRequest = false;
                if (adRequestListener != null) {
                    adRequestListener.onRequestSuccess(auctionResult);
                }

                if (autoFetchAd) {
                    fetchAd();
                }
            }

            @Override
            public void onRequestFailed(String adUnitId, ErrorInfo errorInfo) {
                isProcessingAdRequest = false;
                if (adRequestListener != null) {
                    adRequestListener.onRequestFailed(adUnitId, errorInfo);
                }
            }
        };
    }
}
