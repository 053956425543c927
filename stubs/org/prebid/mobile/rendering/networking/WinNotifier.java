// Stand-in replacement of the outside SDK's win notifier: calls the winning bid's win URL off the main thread.
package org.prebid.mobile.rendering.networking;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public class WinNotifier {
    private static final String TAG = WinNotifier.class.getSimpleName();

    public interface WinNotifierListener {
        void onResult();
    }

    /** Calls the listener on the main thread once the notice is sent or has failed. */
    public void notifyWin(BidResponse bidResponse, WinNotifierListener listener) {
        Bid bid = bidResponse.getWinningBid();
        String url = bid == null ? null : bid.getNurl();
        new Thread(() -> {
            if (url != null) {
                get(url);
            }
            new Handler(Looper.getMainLooper()).post(listener::onResult);
        }).start();
    }

    /** A GET whose failure is only logged. */
    public static void get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            LogUtil.error(TAG, "GET " + url + " failed: " + e);
        }
    }
}
