package com.valtavo.power;

import android.view.View;

import com.powervpn.R;

/**
 * The purchase buttons of a premium page: a click starts the subscription purchase, then tells the
 * page's listener.
 */
public class PremiumButtonsHelper {
    private final InAppBillingActivity activity;
    private View.OnClickListener listener;

    public PremiumButtonsHelper(InAppBillingActivity activity) {
        this.activity = activity;
    }

    /** Wires the page's purchase buttons; false when the page has none. */
    public boolean initButtons() {
        View subscribe = activity.findViewById(R.id.btnSubscribe);
        if (subscribe == null) {
            return false;
        }
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.subscribe();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return true;
    }

    /** Called after a purchase button has started the purchase. */
    public void setButtonsClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
