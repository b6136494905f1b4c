/*
 * Stand-in for the ad SDK's rewarded video ad (com.admatrix), which no package registry serves.
 * It loads nothing from any network: loadAd answers loaded on the main looper, and show plays no
 * video and reports the reward.
 */
package com.admatrix.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MatrixRewardedVideoAd {

    public interface Listener {
        void onAdLoaded(MatrixRewardedVideoAd ad);

        void onRewarded(MatrixRewardedVideoAd ad);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public MatrixRewardedVideoAd(Activity activity, String adUnitId) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> listener.onAdLoaded(this));
    }

    public void show() {
        handler.post(() -> listener.onRewarded(this));
    }
}
