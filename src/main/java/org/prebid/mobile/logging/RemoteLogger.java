/*
 * Sends a JSON report of an ad failure to the /log path under the configured server URL. The
 * report holds the error message, stage and ad unit, plus the winning bid's id, bidder and ad
 * domain when one is known. A single shared instance is created lazily under the class lock. Each
 * call builds the report on the caller's thread, then posts it from a new background thread, so
 * the caller does not wait on the network.
 */
package org.prebid.mobile.logging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

/**
 * Reports ad failures to the ad server's log path. A report that cannot be sent is only logged.
 */
public class RemoteLogger {
    private static final String TAG = RemoteLogger.class.getSimpleName();

    private static RemoteLogger instance;

    public static synchronized RemoteLogger getInstance() {
        if (instance == null) {
            instance = new RemoteLogger();
        }
        return instance;
    }

    /**
     * The bid fields come from the response's first winning bid, when there is one.
     */
    public void logAdFailure(AdException exception, String adUnitId, BidResponse bidResponse) {
        RemoteLog remoteLog = new RemoteLog();
        remoteLog.errorMessage = exception.getMessage();
        remoteLog.errorStage = exception.getStage().name();
        remoteLog.adUnitId = adUnitId;
        // A null response, or one without a winning bid, leaves the three bid fields unset in the
        // report.
        Bid bid = bidResponse != null ? bidResponse.getWinningBid() : null;
        if (bid != null) {
            remoteLog.bidId = bid.getGeneratedBidId();
            remoteLog.demandSource = bid.getBidder();
            remoteLog.adomain = bid.getAdomain();
        }

        // The report is fully built before the thread starts, so the thread reads nothing that the
        // caller can change afterwards.
        new Thread(() -> {
            try {
                byte[] body = remoteLog.toJsonObject().toString().getBytes(StandardCharsets.UTF_8);
                // The server URL is read when the thread runs, not when the failure was logged. An
                // unset URL yields "null/log", which has no protocol and fails here.
                HttpURLConnection connection = (HttpURLConnection) new URL(PrebidMobile.getServerUrl() + "/log").openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // getResponseCode() is the call that waits for the server's reply, so this line
                // logs only after the exchange finishes.
                LogUtil.debug(TAG, "Remote log sent: HTTP " + connection.getResponseCode());
            } catch (Exception e) {
                // Any failure, whether a bad URL, a refused connection or a write error, ends as a
                // local error log. Nothing is retried.
                LogUtil.error(TAG, "Remote log failed: " + e);
            }
        }).start();
    }
}
