package com.valtavo.power;

import android.os.Bundle;

import com.powervpn.R;

/**
 * The main screen: the navigation drawer around the connect screen.
 */
public class MainActivity extends InAppBillingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new DrawerBuilder(this).setUpDrawer();
    }

    @Override
    public String getIABPublicKey() {
        return "YOUR_IAB_PUBLIC_KEY";
    }

    @Override
    public String getSubscriptionSKU() {
        return App.SUBSCRIPTION_SKU;
    }
}
