package com.jalnezo.android.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Wraps one Play billing connection and reports its results to a BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchaseAcknowledged(Purchase purchase, BillingResult result);

        void onConsumeFinished(String purchaseToken, BillingResult result);

        void onPurchaseFailed(BillingResult result, List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        Log.i(TAG, "onBillingSetupFinished: " + result.getResponseCode());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.onBillingClientSetupFinished();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "onBillingServiceDisconnected");
    }

    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();
        billingClient.querySkuDetailsAsync(params, responseListener);
    }

    /**
     * Without product details (billing unavailable) the purchase fails at once as unavailable.
     */
    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        if (skuDetails == null) {
            listener.onPurchaseFailed(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build(), null);
            return;
        }
        BillingResult result = billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onPurchaseFailed(result, null);
        }
    }

    public void acknowledgePurchases(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, result -> listener.onPurchaseAcknowledged(purchase, result));
    }

    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, (result, token) -> listener.onConsumeFinished(token, result));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        } else {
            listener.onPurchaseFailed(result, purchases);
        }
    }

    public void destroy() {
        billingClient.endConnection();
    }
}
