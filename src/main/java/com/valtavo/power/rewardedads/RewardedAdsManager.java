package com.valtavo.power.rewardedads;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.admatrix.rewarded.MatrixRewardedVideoAd;

/**
 * Shows rewarded video ads and keeps the credits they earn in preferences: each watched video
 * gives one credit of its reward type, spent when the reward is used.
 */
public class RewardedAdsManager {
    /** One premium connection per watched video. */
    public static final int REWARD_TYPE_CONNECTION = 1;

    public interface OnRewardedListener {
        void onRewardedCompleted();
    }

    private final Activity activity;
    private final String adUnit;
    private final String creditsKey;
    private OnRewardedListener listener;

    public RewardedAdsManager(Activity activity, String adUnit, int rewardType) {
        this.activity = activity;
        this.adUnit = adUnit;
        this.creditsKey = "rewarded_credits_" + rewardType;
    }

    public void setOnRewardedListener(OnRewardedListener listener) {
        this.listener = listener;
    }

    public boolean hasPremiumConnection() {
        return credits() > 0;
    }

    public void deductPremiumConnectionCredit() {
        preferences().edit().putInt(creditsKey, Math.max(0, credits() - 1)).apply();
    }

    /** Loads a video and shows it; a full view adds a credit and then tells the listener. */
    public void showAd() {
        MatrixRewardedVideoAd ad = new MatrixRewardedVideoAd(activity, adUnit);
        ad.setListener(new MatrixRewardedVideoAd.Listener() {
            @Override
            public void onAdLoaded(MatrixRewardedVideoAd ad) {
                ad.show();
            }

            @Override
            public void onRewarded(MatrixRewardedVideoAd ad) {
                preferences().edit().putInt(creditsKey, credits() + 1).apply();
                if (listener != null) listener.onRewardedCompleted();
            }
        });
        ad.loadAd();
    }

    private int credits() {
        return preferences().getInt(creditsKey, 0);
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }
}
