/*
 * Wraps one BillingClient whose purchase updates come back to this object and are passed on to a
 * single BillingUpdatesListener. Both public requests go through executeWhenConnected, which runs
 * them at once when the connected flag is set and otherwise starts a connection, running them only
 * after setup reports OK. Subscription queries feed their result into onPurchasesUpdated, so query
 * results and purchase flow results reach the listener the same way. The flag is cleared on
 * disconnect and by destroy, so the next request reconnects.
 */
package de.evridor.mbookmark.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Holds the one BillingClient of the activity. Each request connects first if needed; purchases
 * go to onPurchasesUpdated, every failed response to onError.
 */
public class EvridorBillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "EvridorBillingManager";

    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void onError(String message);
    }

    private final BillingClient billingClient;
    private final BillingUpdatesListener listener;
    /**
     * Set only after a setup reports OK; any request made while it is false triggers a new
     * startConnection.
     */
    private boolean connected;

    public EvridorBillingManager(Activity activity, BillingUpdatesListener listener) {
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
    }

    public void initiatePurchaseFlow(final Activity activity, final String skuId, final String billingType) {
        executeWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    public void queryPurchases() {
        executeWhenConnected(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A null list counts as a failure even when the code is OK, so the listener's
        // onPurchasesUpdated never receives null; it gets onError with the code instead.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        } else {
            listener.onError("Billing response code " + responseCode);
        }
    }

    public void destroy() {
        connected = false;
        billingClient.endConnection();
    }

    private void executeWhenConnected(final Runnable request) {
        if (connected) {
            request.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    request.run();
                } else {
                    // On failed setup the request is dropped rather than retried, and only the
                    // error reaches the listener.
                    listener.onError("Billing setup failed, response code " + responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
                connected = false;
            }
        });
    }
}
