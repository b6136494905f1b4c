package com.valtavo.power;

/**
 * The splash screen's base: it can sell the subscription from its premium page.
 */
public abstract class BaseSplashActivity extends InAppBillingActivity {
}
