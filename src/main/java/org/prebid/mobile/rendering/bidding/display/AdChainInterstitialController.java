/*
 * Loads every winning bid of one bid response as a chain of interstitial views and shows them one
 * after another behind a full-screen background dialog. loadAd splits the response and builds one
 * wrapper view per winning bid, each with a cloned configuration and its own listener. Those
 * listeners update counters shared through the outer instance, and the controller's listener hears
 * ready or failed once every ad has reported. show walks the loaded views with one iterator that
 * each close or show failure advances. When the iterator runs out, the dialog is dismissed and the
 * close and reward callbacks fire.
 */
package org.prebid.mobile.rendering.bidding.display;

import android.app.Dialog;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.api.data.AdFormat;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.InterstitialView;
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.core.R;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.events.EventsNotifier;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialViewListener;
import org.prebid.mobile.rendering.interstitial.rewarded.Reward;
import org.prebid.mobile.rendering.models.AdDetails;
import org.prebid.mobile.rendering.models.openrtb.bidRequests.MobileSdkPassThrough;
import org.prebid.mobile.rendering.networking.WinNotifier;

public class AdChainInterstitialController implements PrebidMobileInterstitialControllerInterface {

    private static final String TAG = AdChainInterstitialController.class.getSimpleName();

    /**
     * Only a weak reference is held, so weakContext.get() may return null by the time loadAd
     * creates views.
     */
    private final WeakReference<Context> weakContext;
    /**
     * Shown before the first loaded ad and dismissed only when the chain ends or on destroy, so it
     * stays up between consecutive ads.
     */
    private final Dialog backgroundDialog;

    private final LinkedList<InterstitialViewWrapper> interstitialViews = new LinkedList<>();
    /**
     * Shared by show and the listeners: onAdClosed and SHOW-stage failures advance this same
     * iterator. It is null until show is called.
     */
    private Iterator<InterstitialViewWrapper> viewIterator;

    private InterstitialControllerListener listener;
    private AdUnitConfiguration config;
    private Reward reward;
    private BidResponse bidResponse;

    /**
     * Loaded plus load-failed is compared with totalAds to decide the load callback. Displayed
     * plus display-failed is compared with adLoadedCounter to decide the display callback.
     */
    int totalAds = 0;
    int adLoadedCounter = 0;
    int adLoadFailedCounter = 0;
    int adDisplayedCounter = 0;
    int adDisplayFailedCounter = 0;
    int adCloseCounter = 0;
    /**
     * One-based position of the ad currently shown, handed to each view's config in showNext.
     */
    int currentAdIndex = 0;

    /**
     * Set at the start of every loadAd, so each ad's measured duration runs from the start of the
     * whole chain load.
     */
    long adLoadStartTime = 0;

    public AdChainInterstitialController(Context context, InterstitialControllerListener controllerListener) throws AdException {
        this.weakContext = new WeakReference<>(context);
        this.listener = controllerListener;
        this.backgroundDialog = new Dialog(context, R.style.FullScreenDialogTheme);
    }

    @Override
    public void loadAd(AdUnitConfiguration adUnitConfiguration, BidResponse bidResponse) {
        // Start tracking load time in the SDK
        adLoadStartTime = System.currentTimeMillis();

        // This early return leaves the previous load's views and counters untouched.
        if (bidResponse == null || bidResponse.hasParseError()) {
            if (listener != null) {
                listener.onInterstitialFailedToLoad(new AdException(AdException.INTERNAL_ERROR, "Bid response is null or has an error"));
            }

            return;
        }

        this.bidResponse = bidResponse;
        this.config = adUnitConfiguration;

        // A new load replaces the previous load's views and counters.
        for (InterstitialViewWrapper viewWrapper : interstitialViews) {
            viewWrapper.destroy();
        }
        interstitialViews.clear();
        // totalAds is not reset here. It is set from the split below.
        adLoadedCounter = adLoadFailedCounter = adDisplayedCounter = adDisplayFailedCounter = adCloseCounter = currentAdIndex = 0;

        List<BidResponse> winningBids = bidResponse.splitByWinningBids();
        // For example, with 3 winning bids totalAds is 3. If one split has no winning bid,
        // adLoadFailedCounter becomes 1, and the load callback fires once the other two views
        // report.
        totalAds = winningBids.size();

        for (BidResponse splitBidResponse : winningBids) {
            // A win is notified for every split response, before the null check on its winning
            // bid, with an empty completion callback.
            new WinNotifier().notifyWin(splitBidResponse, () -> {
            });
            Bid winningBid = splitBidResponse.getWinningBid();
            if (winningBid == null) {
                LogUtil.error(TAG, "loadAd: There was an error when splitting bid response by winning bids");
                // Counted as a load failure, as totalAds counts it.
                adLoadFailedCounter++;

                continue;
            }

            // Create a copy of the ad unit configuration to avoid bid-specific changes to the main
            // ad unit when updating from the response
            AdUnitConfiguration adUnitConf = adUnitConfiguration.clone();
            // Only the clone is modified, so per-bid settings never reach the caller's
            // configuration or the other bids.
            adUnitConf.modifyUsingBidResponse(splitBidResponse);
            setRenderingControlSettings(adUnitConf, splitBidResponse);

            // Video bids use the VAST format, others the interstitial format
            adUnitConf.setAdFormat(splitBidResponse.isVideo() ? AdFormat.VAST : AdFormat.INTERSTITIAL);

            try {
                // The listener is attached before loadAd, so load callbacks are counted even if
                // they arrive right away. The view is added to the list only after loadAd returns
                // without throwing.
                InterstitialViewWrapper viewWrapper = new InterstitialViewWrapper(weakContext.get(), adUnitConf);
                viewWrapper.setInterstitialViewListener(new InterstitialViewListenerImpl(adUnitConf, winningBid));
                viewWrapper.loadAd(adUnitConf, splitBidResponse);

                interstitialViews.add(viewWrapper);
            } catch (AdException exception) {
                LogUtil.error(TAG, "loadAd: Failed to create/load InterstitialView for winning bid: "
                        + winningBid.getGeneratedBidId() + ", error: " + exception.getMessage());
                adLoadFailedCounter++;
            }
        }

        // When every bid failed inside this loop, no view exists to report, so the failure is sent
        // here instead.
        if (interstitialViews.isEmpty() && listener != null) {
            listener.onInterstitialFailedToLoad(new AdException(AdException.INTERNAL_ERROR, "No valid winning bids to load ad"));
        }
    }

    @Override
    public void show() {
        if (interstitialViews.isEmpty()) {
            LogUtil.error(TAG, "show: Failed. No ad is loaded to show.");

            if (listener != null) {
                // The failure is reported through the load-failure callback, marked with the SHOW
                // stage.
                listener.onInterstitialFailedToLoad(new AdException(
                        AdException.INTERNAL_ERROR,
                        "No ad is loaded to show",
                        AdException.Stage.SHOW));
            }

            return;
        }

        // A fresh iterator is made on each call, so a second show starts again from the first
        // view.
        viewIterator = interstitialViews.iterator();
        showNext(viewIterator);
    }

    private void showNext(Iterator<InterstitialViewWrapper> iterator) {
        // The end of the chain, reached after the last view has closed, failed to show or been
        // skipped.
        if (!iterator.hasNext()) {
            if (backgroundDialog.isShowing()) {
                backgroundDialog.dismiss();
            }
            // No more ads to show

            if (listener != null) {
                // Notify onInterstitialClosed only if at least one ad was closed
                if (adCloseCounter > 0) {
                    listener.onInterstitialClosed();
                }

                // The reward callback fires at the end of the chain only when the reward manager
                // reports that the user was not rewarded already.
                if (config != null && !config.getRewardManager().getUserRewardedAlready()) {
                    listener.onUserEarnedReward();
                }
            }

            return;
        }

        InterstitialViewWrapper currentViewWrapper = iterator.next();

        // Views that never loaded are skipped by recursing. For views [failed, loaded], the first
        // is passed over and the second is shown with adIndex 1.
        if (currentViewWrapper.isAdLoaded()) {
            if (!backgroundDialog.isShowing()) {
                backgroundDialog.show();
            }

            // With 3 loaded ads, the views shown get adIndex 1, 2 and 3, each with totalLoadedAds
            // 3.
            currentViewWrapper.config.totalLoadedAds = adLoadedCounter;
            currentViewWrapper.config.adIndex = ++currentAdIndex;

            // Show the current ad in the iteration
            currentViewWrapper.show();
        } else {
            showNext(iterator);
        }
    }

    @Override
    public void destroy() {
        // Nulling the listener makes any later view callbacks skip the fire methods and the click
        // and close notifications.
        if (backgroundDialog.isShowing()) {
            backgroundDialog.dismiss();
        }

        for (InterstitialViewWrapper viewWrapper : interstitialViews) {
            viewWrapper.destroy();
        }
        interstitialViews.clear();

        listener = null;
    }

    public Reward getReward() {
        return reward;
    }

    /**
     * Pass-through values from the bid response override settings on the given per-bid clone.
     */
    private void setRenderingControlSettings(AdUnitConfiguration adUnitConf,
                                             BidResponse bidResponse) {
        MobileSdkPassThrough mobileSdkPassThrough = bidResponse.getMobileSdkPassThrough();
        if (mobileSdkPassThrough != null) {
            mobileSdkPassThrough.modifyAdUnitConfiguration(adUnitConf);
        }
    }

    /**
     * Keeps its own per-bid configuration so showNext can write the ad index and loaded count into
     * it before showing.
     */
    private class InterstitialViewWrapper extends InterstitialView {

        AdUnitConfiguration config;

        public InterstitialViewWrapper(Context context, AdUnitConfiguration config) throws AdException {
            super(context);
            this.config = config;
        }
    }

    private class InterstitialViewListenerImpl implements InterstitialViewListener {

        /**
         * Used to reach the shared bid response when recording displayed bids.
         */
        AdChainInterstitialController parent;

        AdUnitConfiguration config;
        Bid winningBid;

        public InterstitialViewListenerImpl(AdUnitConfiguration config, Bid winningBid) {
            this.parent = AdChainInterstitialController.this;
            this.config = config;
            this.winningBid = winningBid;
        }

        @Override
        public void onAdLoaded(InterstitialView interstitialView, AdDetails adDetails) {
            LogUtil.debug(TAG, "onAdLoaded");

            // Counted before the check, so this load is included in the all-processed test.
            adLoadedCounter++;

            fireOrIgnoreAdLoadCallback();

            if (adLoadStartTime > 0) {
                long adLoadEndTime = System.currentTimeMillis();
                long adLoadDuration = adLoadEndTime - adLoadStartTime;
                LogUtil.info(TAG, "Ad loaded successfully for bid: " + winningBid.getGeneratedBidId()
                        + ". Time taken: " + adLoadDuration + " ms");

                // Track successful ads/creatives
                EventsNotifier.notifyAdLoaded(winningBid.getPrebid().getAdLoadedEventUrl(), adLoadDuration);
            }
        }

        @Override
        public void onAdFailed(InterstitialView interstitialView, AdException exception) {
            LogUtil.debug(TAG, "onAdFailed");

            // A SHOW-stage failure moves the chain on to the next view. Any other stage counts as
            // a load failure.
            if (exception.getStage() == AdException.Stage.SHOW) {
                adDisplayFailedCounter++;
                fireOrIgnoreAdDisplayCallback();

                showNext(viewIterator);
            } else { // LOAD
                adLoadFailedCounter++;
                fireOrIgnoreAdLoadCallback();
            }
        }

        @Override
        public void onAdDisplayed(InterstitialView interstitialView) {
            LogUtil.debug(TAG, "onAdDisplayed");

            // Records this bid's generated id as displayed on the controller's shared response.
            if (parent.bidResponse != null) {
                parent.bidResponse.addDisplayedBidId(winningBid.getGeneratedBidId());
            }

            adDisplayedCounter++;
            fireOrIgnoreAdDisplayCallback();
        }

        @Override
        public void onAdClicked(InterstitialView interstitialView) {
            LogUtil.debug(TAG, "onAdClicked");

            if (listener != null) {
                listener.onInterstitialClicked();
            }
        }

        @Override
        public void onAdClosed(InterstitialView interstitialView) {
            LogUtil.debug(TAG, "onAdClosed");

            adCloseCounter++;
            // Closing one ad advances to the next loaded view or ends the chain.
            showNext(viewIterator);
        }

        private void fireOrIgnoreAdLoadCallback() {
            if (listener == null) {
                return;
            }
            // Fires once, when the sum first reaches totalAds. For example, with 3 ads, 2 loaded
            // and 1 failed gives onInterstitialReadyForDisplay. 0 loaded and 3 failed gives a load
            // failure.
            boolean allAdsProcessed = (adLoadedCounter + adLoadFailedCounter) == totalAds;
            if (allAdsProcessed) {
                if (adLoadedCounter > 0) {
                    listener.onInterstitialReadyForDisplay();
                } else {
                    listener.onInterstitialFailedToLoad(new AdException(AdException.INTERNAL_ERROR, "All ads failed to load"));
                }
            }
        }

        private void fireOrIgnoreAdDisplayCallback() {

            if (listener == null) {
                return;
            }

            // Compared with the loaded count, so the callback waits for every loaded ad. For
            // example, with 2 loaded, a display of the first gives 1+0, which is not enough. A
            // show failure of the second then gives 1+1=2, and onInterstitialDisplayed fires.
            boolean allAdsProcessed = (adDisplayedCounter + adDisplayFailedCounter) == adLoadedCounter;
            if (allAdsProcessed) {
                if (adDisplayedCounter > 0) {
                    listener.onInterstitialDisplayed();
                } else {
                    // When none of the loaded ads could be shown, the failure goes through the
                    // load-failure callback with the SHOW stage.
                    listener.onInterstitialFailedToLoad(new AdException(AdException.INTERNAL_ERROR, "All ads failed to display", AdException.Stage.SHOW));
                }
            }
        }

        @Override
        public void onAdCompleted(InterstitialView interstitialView) {
            // Not handling in ChainController
        }

        @Override
        public void onAdClickThroughClosed(InterstitialView interstitialView) {
            // Not handling in ChainController
        }
    }
}
