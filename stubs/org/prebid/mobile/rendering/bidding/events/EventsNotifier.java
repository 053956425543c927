// Stand-in replacement of the outside SDK's event notifier: calls an ad's event URL off the main thread.
package org.prebid.mobile.rendering.bidding.events;

import org.prebid.mobile.rendering.networking.WinNotifier;

public class EventsNotifier {
    /** Adds the load time in ms to the URL as the query parameter duration. */
    public static void notifyAdLoaded(String url, long durationMs) {
        if (url != null) {
            String withDuration = url + (url.contains("?") ? "&" : "?") + "duration=" + durationMs;
            new Thread(() -> WinNotifier.get(withDuration)).start();
        }
    }
}
