/*
 * Stand-in for the ad SDK's native ad listener (com.admatrix), which no package registry serves.
 * Callers override what they need.
 */
package com.admatrix.nativead;

import com.admatrix.Channel;

public abstract class MatrixNativeAdAbsListener {

    public void onAdLoaded(GenericNativeAd ad) {
    }

    public void onAdFailedToLoad(GenericNativeAd ad, Channel sender, String termination, int responseCode) {
    }
}
