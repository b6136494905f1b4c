package com.valtavo.power;

import android.view.View;

import com.powervpn.R;

/**
 * The premium promo card of a screen: hidden for pro users, otherwise its button starts the
 * subscription.
 */
public class PremiumCardPromoHelper {
    private final InAppBillingActivity activity;

    public PremiumCardPromoHelper(InAppBillingActivity activity) {
        this.activity = activity;
    }

    public void init(View view) {
        View card = view.findViewById(R.id.premium_promo_card);
        if (App.isPro()) {
            card.setVisibility(View.GONE);
            return;
        }
        view.findViewById(R.id.premium_promo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.subscribe();
            }
        });
    }
}
