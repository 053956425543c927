package com.lanrinex.mobile.listeners;

import com.lanrinex.mobile.data.AuctionResult;
import com.lanrinex.mobile.data.ErrorInfo;

/**
 * The app's callbacks for the auction that fetchDemand() starts.
 */
public interface AdRequestListener {

    void onRequestSuccess(AuctionResult auctionResult);

    void onRequestFailed(String adUnitId, ErrorInfo errorInfo);
}
