/*
 * Stand-in for the app store's billing service, which no package registry serves. It answers
 * unpaid: a purchase never completes here. Only a test's own call to setSubscribed marks a
 * product as paid.
 */
package billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class BillingService {
    private static final Set<String> subscribed = new HashSet<>();

    public interface PurchaseListener {
        void onPurchaseResult(String sku, boolean purchased);
    }

    private BillingService() {
    }

    public static boolean isSubscribed(String sku) {
        return subscribed.contains(sku);
    }

    /** Opens the store's purchase flow; the stand-in store answers that nothing was bought. */
    public static void launchPurchase(Activity activity, String sku, PurchaseListener listener) {
        listener.onPurchaseResult(sku, false);
    }

    /** For tests only. */
    public static void setSubscribed(String sku, boolean paid) {
        if (paid) subscribed.add(sku);
        else subscribed.remove(sku);
    }
}
