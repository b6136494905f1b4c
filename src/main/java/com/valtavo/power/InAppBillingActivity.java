/*
 * Subclasses name the SKU to sell; subscribe starts its purchase through BillingService and
 * reports the outcome with a toast.
 */
package com.valtavo.power;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.powervpn.R;

import billing.BillingService;

/**
 * An activity that can sell the subscription through the store's billing service.
 */
public abstract class InAppBillingActivity extends AppCompatActivity {

    public abstract String getIABPublicKey();

    public abstract String getSubscriptionSKU();

    public void subscribe() {
        BillingService.launchPurchase(this, getSubscriptionSKU(), new BillingService.PurchaseListener() {
            @Override
            public void onPurchaseResult(String sku, boolean purchased) {
                // The listener's purchased flag picks the message, and a long toast is shown
                // whether or not the purchase went through.
                Toast.makeText(InAppBillingActivity.this, purchased ? R.string.purchase_done : R.string.purchase_not_done, Toast.LENGTH_LONG).show();
            }
        });
    }
}
