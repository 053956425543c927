package com.lanrinex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanrinex.mobile.data.AdInfo;
import com.lanrinex.mobile.data.AuctionResult;
import com.lanrinex.mobile.data.ErrorInfo;
import com.lanrinex.mobile.listeners.AdRequestListener;
import com.lanrinex.mobile.listeners.RewardedAdListener;
import com.lanrinex.mobile.standin.StandInAdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.interstitial.rewarded.Reward;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KnxRewardedAdManagerTest {
    private StandInAdServer server;
    private Activity activity;
    /**
     * Callback names in arrival order. Several tests assert the exact sequence, and some clear it
     * before repeating a call so that the next await sees only the new event.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every AdException passed to onAdFailed, in order, so a test can inspect the nth failure.
     */
    private final List<AdException> adErrors = new ArrayList<>();
    private AuctionResult auctionResult;
    private ErrorInfo requestError;
    private AdInfo displayedInfo;
    private Reward reward;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test means bidRequests, winNotices and logs start empty, and
        // index 0 is always this test's first request.
        server = new StandInAdServer("stubs/demand.json");
        PrebidMobile.setServerUrl(server.getUrl());
        // A started Activity is needed because the renderer shows ads only in an Activity's
        // window; the application-context test relies on that.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchDemandGivesTheServersWinners() throws Exception {
        KnxRewardedAdManager manager = manager(activity, "rewarded-main");
        manager.fetchDemand();
        await("requestSuccess");

        // The ad unit id travels as the first imp's tagid, which is how the server picks its
        // configured bids. The auction id echoes the request's id.
        assertEquals("rewarded-main", server.bidRequests.get(0).getJSONArray("imp").getJSONObject(0).getString("tagid"));
        assertEquals(server.bidRequests.get(0).getString("id"), auctionResult.getAuctionId());
        // Two winners come back for rewarded-main, and the result's single-bid getters describe
        // the first one, alphaads at 3.5 CPM.
        assertEquals(2, auctionResult.getWinningBids().size());
        assertEquals("alphaads", auctionResult.getDemandSource());
        assertEquals("alpha.example", auctionResult.getAdDomain());
        assertEquals("alpha-cr-1", auctionResult.getCreativeId());
        assertEquals(3.5, auctionResult.getPriceCPM(), 1e-9);
        JSONObject json = auctionResult.getJsonObject();
        // Prices in the JSON are strings. totalBidPrice 0.0035 equals 3.5 CPM divided by 1000, the
        // same scale getPrice() uses in the chain test.
        assertEquals("0.0035", json.getString("totalBidPrice"));
        JSONObject second = json.getJSONArray("winningBids").getJSONObject(1);
        assertEquals("betavideo", second.getString("demandSource"));
        assertEquals("1.5", second.getString("priceCPM"));
    }

    @Test
    public void fetchAdLoadsTheWinners() {
        KnxRewardedAdManager manager = fetchedDemand(activity, "rewarded-main");
        manager.fetchAd();
        // fetchAd() returns before loading finishes; readiness turns true only after onAdLoaded
        // arrives through the main looper.
        assertFalse(manager.isRewardedAdReady());
        await("loaded");
        assertTrue(manager.isRewardedAdReady());

        // A second fetch on the same unit replaces the first one's ads.
        events.clear();
        manager.fetchAd();
        await("loaded");
        manager.showAd();
        // The label counts only this fetch's two ads and starts again at the first one.
        assertEquals("Ad 1 of 2", adView(0).getText().toString());
    }

    @Test
    public void showAdShowsEachAdInTurnAndGrantsTheReward() throws Exception {
        KnxRewardedAdManager manager = fetchedDemand(activity, "rewarded-main");
        manager.fetchAd();
        await("loaded");
        manager.showAd();

        // The first dialog shown is the full-screen background behind the ad dialogs, while
        // adView() reads the latest dialog, which is the ad on top.
        Dialog background = ShadowDialog.getShownDialogs().get(0);
        assertTrue(background.isShowing());
        assertTrue((background.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("Ad 1 of 2", adView(0).getText().toString());
        // One tap on the first ad's creative, then Close, moves the chain to the second ad; Close
        // on the second ends it.
        adView(1).performClick();
        adView(2).performClick();
        assertEquals("Ad 2 of 2", adView(0).getText().toString());
        adView(2).performClick();

        // A two-ad chain yields a single displayed, closed and reward event. Displayed arrives
        // after the click rather than when the first ad appeared.
        assertEquals(List.of("requestSuccess", "loaded", "clicked", "displayed", "closed", "reward"), events);
        assertFalse(background.isShowing());
        assertEquals(3.5, displayedInfo.getPriceCPM(), 1e-9);
        // displayedBidIds lists both ads shown, while the priced fields and bid id still describe
        // the first winner.
        assertEquals(2, displayedInfo.getJsonObject().getJSONArray("displayedBidIds").length());
        assertEquals(auctionResult.getBidId(), displayedInfo.getBidId());
        assertEquals("coins", reward.getType());
        assertEquals(10, reward.getCount());
    }

    @Test
    public void deprecatedLoadAdRunsTheAuctionThenTheFetch() {
        KnxRewardedAdManager manager = manager(activity, "rewarded-main");
        // The deprecated loadAd() runs fetchDemand() and then fetchAd(), which shows as
        // requestSuccess followed by loaded.
        manager.loadAd();
        await("loaded");
        assertEquals(List.of("requestSuccess", "loaded"), events);
        assertTrue(manager.isRewardedAdReady());
    }

    @Test
    public void impExtraParameterReachesOnlyTheNextRequest() throws Exception {
        KnxRewardedAdManager manager = manager(activity, "rewarded-main");
        // The server keeps only bids priced at or above bidfloor, so 1.8 drops the 1.5 CPM
        // betavideo bid and leaves one winner.
        manager.setImpExtraParameter("bidfloor", 1.8);
        manager.fetchDemand();
        await("requestSuccess");
        assertEquals(1, auctionResult.getWinningBids().size());

        events.clear();
        manager.fetchDemand();
        await("requestSuccess");
        assertEquals(1.8, server.bidRequests.get(0).getJSONArray("imp").getJSONObject(0).getDouble("bidfloor"), 0);
        // The second request carries no bidfloor, so the extra parameter is used by exactly one
        // request, and both winners return.
        assertFalse(server.bidRequests.get(1).getJSONArray("imp").getJSONObject(0).has("bidfloor"));
        assertEquals(2, auctionResult.getWinningBids().size());
    }

    @Test
    public void destroyStopsLaterResults() throws Exception {
        KnxRewardedAdManager manager = manager(activity, "rewarded-main");
        manager.fetchDemand();
        // destroy() comes right after fetchDemand(), so the request still reaches the server but
        // its answer must produce no callback.
        manager.destroy();
        // After the server records the request, 30 idle rounds of at least 10 ms give the late
        // response time to arrive and be dropped.
        await(() -> server.bidRequests.size() == 1);
        for (int i = 0; i < 30; i++) {
            idle();
        }
        assertTrue(events.isEmpty());
        assertFalse(manager.isRewardedAdReady());
    }

    @Test
    public void chainShowsTheAdThatLoadedAndNotifiesTheServer() {
        // rewarded-mixed yields two winners but only one loads, so the label reads Ad 1 of 1.
        KnxRewardedAdManager manager = fetchedDemand(activity, "rewarded-mixed");
        manager.fetchAd();
        await("loaded");
        manager.showAd();
        assertEquals("Ad 1 of 1", adView(0).getText().toString());
        adView(2).performClick();

        assertEquals(List.of("requestSuccess", "loaded", "displayed", "closed", "reward"), events);
        assertEquals(1.2, displayedInfo.getPriceCPM(), 1e-9);
        // getPrice() is CPM divided by 1000: 1.2 / 1000 = 0.0012.
        assertEquals(0.0012, displayedInfo.getPrice(), 1e-9);
        // Win notices go out for both winners but a loaded event only for the ad that loaded. The
        // event's query names the first winner's bid id and a whole-number duration.
        await(() -> server.winNotices.size() == 2 && server.loadedEvents.size() == 1);
        String loadedBidId = auctionResult.getWinningBids().get(0).bidId;
        assertTrue(server.loadedEvents.get(0).matches("bid=" + loadedBidId + "&duration=\\d+"));
    }

    @Test
    public void allCreativesFailingToLoadFailsTheFetchAndLogsItRemotely() throws Exception {
        // Every creative for this unit fails to load, so fetchAd() reports a single LOAD-stage
        // failure and nothing becomes ready.
        KnxRewardedAdManager manager = fetchedDemand(activity, "rewarded-empty-creative");
        manager.fetchAd();
        await("failed");
        assertFalse(manager.isRewardedAdReady());
        assertEquals(AdException.Stage.LOAD, adErrors.get(0).getStage());

        // The remote report is sent from its own thread, so the test waits for the server to
        // record it. Its bid fields come from the first winning bid.
        await(() -> server.logs.size() == 1);
        JSONObject log = server.logs.get(0);
        assertEquals("rewarded-empty-creative", log.getString("adUnitId"));
        assertEquals(adErrors.get(0).getMessage(), log.getString("errorMessage"));
        assertEquals("LOAD", log.getString("errorStage"));
        assertEquals(auctionResult.getBidId(), log.getString("bidId"));
        assertEquals("gammaads", log.getString("demandSource"));
        assertEquals("gamma.example", log.getString("adomain"));
    }

    @Test
    public void overlappingCallsAreRejected() {
        KnxRewardedAdManager manager = manager(activity, "rewarded-main");
        // fetchAd() before any auction fails synchronously, so the failed event is already
        // recorded without awaiting.
        manager.fetchAd();
        assertEquals(List.of("failed"), events);
        assertTrue(adErrors.get(0).getMessage().contains("Call fetchDemand() first"));

        manager.fetchDemand();
        // A second fetchDemand() while the first is in flight is rejected at once through
        // onRequestFailed, and it sends no second bid request.
        manager.fetchDemand();
        assertTrue(requestError.getMessage().contains("already processing"));
        await("requestSuccess");

        // While an ad fetch runs, both another fetchAd() and a fetchDemand() are rejected through
        // onAdFailed. The single recorded bid request confirms the auction was not rerun.
        manager.fetchAd();
        manager.fetchAd();
        manager.fetchDemand();
        assertTrue(adErrors.get(1).getMessage().contains("Ad is already fetching"));
        assertTrue(adErrors.get(2).getMessage().contains("already fetching"));
        await("loaded");
        assertEquals(1, server.bidRequests.size());
    }

    @Test
    public void adUnitWithNoDemandFailsTheRequest() {
        // The server answers 204 for an ad unit with no bids, so the request fails, and a later
        // fetchAd() finds no bid response.
        KnxRewardedAdManager manager = manager(activity, "rewarded-none");
        manager.fetchDemand();
        await("requestFailed");
        assertTrue(requestError.getMessage().contains("No bids for ad unit rewarded-none"));
        manager.fetchAd();
        assertTrue(adErrors.get(0).getMessage().contains("Bid response is null"));
    }

    @Test
    public void showingWithoutAnActivityFailsAtShowStage() {
        // The application context is not an Activity, so the ads can load but cannot be shown.
        Context application = RuntimeEnvironment.getApplication();
        KnxRewardedAdManager manager = fetchedDemand(application, "rewarded-main");
        manager.fetchAd();
        await("loaded");
        manager.showAd();
        // A single SHOW-stage failure covers the whole chain, and it is also reported to the
        // server's log path.
        assertEquals(1, adErrors.size());
        assertEquals(AdException.Stage.SHOW, adErrors.get(0).getStage());
        assertTrue(adErrors.get(0).getMessage().contains("All ads failed to display"));
        await(() -> server.logs.size() == 1);
    }

    /**
     * Returns a manager whose auction has already succeeded, ready for fetchAd().
     */
    private KnxRewardedAdManager fetchedDemand(Context context, String adUnitId) {
        KnxRewardedAdManager manager = manager(context, adUnitId);
        manager.fetchDemand();
        await("requestSuccess");
        return manager;
    }

    /**
     * Each listener stores its payload in the test's fields and appends its event name, so every
     * test reads results and order from the same place.
     */
    private KnxRewardedAdManager manager(Context context, String adUnitId) {
        KnxRewardedAdManager manager = new KnxRewardedAdManager(context, adUnitId);
        manager.setAdRequestListener(new AdRequestListener() {
            @Override
            public void onRequestSuccess(AuctionResult result) {
                auctionResult = result;
                events.add("requestSuccess");
            }

            @Override
            public void onRequestFailed(String adUnitId, ErrorInfo errorInfo) {
                requestError = errorInfo;
                events.add("requestFailed");
            }
        });
        manager.setAdListener(new RewardedAdListener() {
            @Override
            public void onAdLoaded(AdInfo adInfo) {
                events.add("loaded");
            }

            @Override
            public void onAdDisplayed(AdInfo adInfo) {
                displayedInfo = adInfo;
                events.add("displayed");
            }

            @Override
            public void onAdFailed(AdInfo adInfo, AdException exception) {
                adErrors.add(exception);
                events.add("failed");
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                events.add("clicked");
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                events.add("closed");
            }

            @Override
            public void onUserEarnedReward(AdInfo adInfo, Reward earned) {
                reward = earned;
                events.add("reward");
            }
        });
        return manager;
    }

    /** The label (0), creative (1) or Close button (2) of the ad on screen. */
    static TextView adView(int index) {
        // Each ad dialog holds one vertical layout as the content view's first child, with the
        // label, creative and Close button in that order.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private void await(String event) {
        await(() -> events.contains(event));
    }

    /**
     * Callbacks are posted to the main looper, so the condition is polled between idle rounds. A
     * timeout assertion fires once 5 seconds of wall time pass.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Runs every task queued on the main looper, then sleeps 10 ms so background threads, such as
     * the HTTP calls, can progress.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
