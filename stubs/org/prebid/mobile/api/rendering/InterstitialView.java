// Stand-in renderer (a renderer is not rebuilt): shows an ad's markup in a full-screen dialog with its place in
// the chain and a Close button. A tap on the creative reports a click, Close reports closed.
package org.prebid.mobile.api.rendering;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.core.R;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialViewListener;
import org.prebid.mobile.rendering.models.AdDetails;

public class InterstitialView {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialViewListener listener;
    private AdUnitConfiguration config;
    private String markup;
    private boolean adLoaded;
    private Dialog dialog;

    public InterstitialView(Context context) throws AdException {
        if (context == null) {
            throw new AdException(AdException.INTERNAL_ERROR, "No context to create the ad view in");
        }
        this.context = context;
    }

    public void setInterstitialViewListener(InterstitialViewListener listener) {
        this.listener = listener;
    }

    /** Reports through the main looper; an empty creative fails at LOAD stage. */
    public void loadAd(AdUnitConfiguration config, BidResponse bidResponse) {
        this.config = config;
        Bid bid = bidResponse.getWinningBid();
        // Loading here only checks that the winning bid's markup is non-empty, unlike the SDK's
        // view, which prepares the creative before it reports loaded; here markup that could not
        // render still reports loaded.
        markup = bid == null ? "" : bid.getAdm();
        mainHandler.post(() -> {
            if (markup.isEmpty()) {
                listener.onAdFailed(this, new AdException(AdException.INTERNAL_ERROR, "The creative is empty"));
            } else {
                adLoaded = true;
                listener.onAdLoaded(this, new AdDetails());
            }
        });
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /** Only an Activity can hold the ad's window; any other context fails at SHOW stage. */
    public void show() {
        if (!(context instanceof Activity)) {
            listener.onAdFailed(this, new AdException(AdException.INTERNAL_ERROR,
                    "The context is not an Activity, so no window can show the ad", AdException.Stage.SHOW));
            return;
        }
        TextView label = new TextView(context);
        label.setText("Ad " + config.adIndex + " of " + config.totalLoadedAds);
        TextView creative = new TextView(context);
        // The markup is shown as plain text, so HTML or VAST shows as its source, unlike the SDK's
        // view, which renders the creative.
        creative.setText(markup);
        creative.setOnClickListener(view -> listener.onAdClicked(this));
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(view -> {
            dialog.dismiss();
            listener.onAdClosed(this);
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(label);
        layout.addView(creative, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(close);
        dialog = new Dialog(context, R.style.FullScreenDialogTheme);
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        dialog.show();
        listener.onAdDisplayed(this);
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
