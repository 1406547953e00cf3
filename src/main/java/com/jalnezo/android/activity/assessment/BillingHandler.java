/*
 * Ties the assessment screen to in-app billing, one purchase per photo. Once the BillingManager
 * created here finishes setup, details for both products are fetched and the activity is asked to
 * start a purchase, which runs through initiatePurchaseFlow. A purchase update marks the
 * activity's current photo PENDING under the purchase token and acknowledges it. A successful
 * acknowledgement triggers a consume, and a finished consume hands the photo found by token back
 * to the activity; failures show a message or mark the photo cancelled.
 */
package com.jalnezo.android.activity.assessment;

import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.billing.BillingManager;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.jalnezo.android.dao.PhotoMedicalRecordDao;
import com.jalnezo.android.dao.PurchaseState;

import java.util.Arrays;
import java.util.List;

class BillingHandler implements BillingManager.BillingUpdatesListener {

    /**
     * Product ids, queried together; initiatePurchaseFlow takes the micro one only on an exact
     * match with MICRO_DETECTION and the macro one for any other device type.
     */
    public static final String MICRO_DETECTION = "detection_micro";
    public static final String MACRO_DETECTION = "detection";
    private final AssessmentActivity activity;
    private final PhotoMedicalRecordDao photoMedicalRecordDao;
    private BillingManager billingManager;
    private boolean destroyed;
    /**
     * Stay null until a SKU response with exactly two entries arrives.
     */
    private SkuDetails detectionSkuDetails, microDetectionSkuDetails;

    public BillingHandler(AssessmentActivity activity) {
        this.activity = activity;
        this.photoMedicalRecordDao = JalneZoApplication.getDatabase().photoMedicalRecordDao();
        this.billingManager = new BillingManager(activity, this);
        this.destroyed = false;
    }

    /**
     * Marks the handler destroyed before releasing the billing connection; billingManager is never
     * recreated here.
     */
    void destroy() {
        this.destroyed = true;
        billingManager.destroy();
    }

    private void updateUi() {
        activity.updateUi();
    }

    private PhotoMedicalRecord getPhoto() {
        return activity.getPhoto();
    }

    @Override
    public void onBillingClientSetupFinished() {
        billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, Arrays.asList(MACRO_DETECTION, MICRO_DETECTION), this::handleSkuDetailsResponse);
    }

    private void handleSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        Log.i("BILLING", "handleSkuDetailsResponse: " + result.getResponseCode() + " - " + skuDetailsList);
        // Details are kept only when exactly two come back, the first as macro and the second as
        // micro; any other count leaves earlier values. The activity is asked to start a purchase
        // whatever the result code.
        if (skuDetailsList != null && skuDetailsList.size() == 2) {
            detectionSkuDetails = skuDetailsList.get(0);
            microDetectionSkuDetails = skuDetailsList.get(1);
        }
        activity.startPurchaseIfNeeded();
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Log.i("BILLING", "onPurchasesUpdated: " + purchases.size());
        for (Purchase purchase : purchases) {
            Log.i("BILLING", "onPurchasesUpdated:   - " + purchase.getPurchaseState() + " / " + purchase.getPurchaseToken());
        }

        // Bestimme, ob es einen passenden Purchase gibt, und acknowledge diesen direkt, sonst consume
        Purchase sendingAck = null;
        // Unacknowledged purchased or pending purchases attach to the current photo unless it is
        // already PURCHASED, in which case nothing is done. Acknowledged purchases in PURCHASED
        // state are consumed at once.
        for (Purchase purchase : purchases) {
            if (!purchase.isAcknowledged() && (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)) {
                PhotoMedicalRecord photo = getPhoto();
                if (photo.getPurchaseState() != PurchaseState.PURCHASED) {
                    PhotoMedicalRecord duplicate = photoMedicalRecordDao.getByPurchaseToken(purchase.getPurchaseToken());
                    // A record already PURCHASED under this token keeps the current photo from
                    // taking it over, yet the purchase is still queued for acknowledgement below.
                    if (duplicate == null || duplicate.getPurchaseState() != PurchaseState.PURCHASED) {
                        photo.setPurchaseState(PurchaseState.PENDING);
                        photo.purchaseToken = purchase.getPurchaseToken();
                        photoMedicalRecordDao.update(photo);
                        updateUi();
                    }
                    // With several matching purchases the last one wins, so each call sends at
                    // most one acknowledgement.
                    sendingAck = purchase;
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.i("BILLING", "consume: " + purchase.getPurchaseToken());
                billingManager.consumeAsync(purchase.getPurchaseToken());
            }
        }
        Log.i("BILLING", "sendingAck: " + (sendingAck == null ? "" : sendingAck.getPurchaseToken()));
        if (sendingAck != null) {
            billingManager.acknowledgePurchases(sendingAck);
        }
    }

    @Override
    public void onPurchaseAcknowledged(Purchase purchase, BillingResult result) {
        Log.i("BILLING", "onPurchaseAcknowledged: " + result.getResponseCode() + " - " + purchase.getPurchaseToken());
        // ITEM_ALREADY_OWNED counts as success, so an earlier acknowledged purchase is still
        // consumed and the product can be bought again for the next photo.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                || result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.i("BILLING", "consume: " + purchase.getPurchaseToken());
            billingManager.consumeAsync(purchase.getPurchaseToken());
        }
    }

    @Override
    public void onConsumeFinished(String purchaseToken, BillingResult result) {
        Log.i("BILLING", "onConsumeFinished: " + result.getResponseCode() + " - " + purchaseToken);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                || result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Looking up by token returns the record marked PENDING in onPurchasesUpdated; an
            // unknown token is ignored.
            PhotoMedicalRecord photo = photoMedicalRecordDao.getByPurchaseToken(purchaseToken);
            if (photo != null) {
                activity.photoPurchased(photo);
            }
        }
    }

    @Override
    public void onPurchaseFailed(BillingResult result, List<Purchase> purchases) {
        Log.i("BILLING", "onPurchaseFailed: " + result.getResponseCode() + " - " + purchases);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Toast.makeText(activity, R.string.purchase_pending, Toast.LENGTH_LONG).show();
            return;
        }
        // A cancel or generic error resets the activity's current photo and clears its token so a
        // later purchase can attach a new one.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED || result.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            PhotoMedicalRecord photo = getPhoto();
            photo.purchaseToken = null;
            photo.setPurchaseState(PurchaseState.CANCELLED);
            photoMedicalRecordDao.update(photo);
            updateUi();
            return;
        }
        if (purchases == null || purchases.isEmpty()) return;
        // Other codes cancel each record whose token matches a reported purchase; purchases
        // without a record are skipped.
        for (Purchase purchase : purchases) {
            PhotoMedicalRecord photo = photoMedicalRecordDao.getByPurchaseToken(purchase.getPurchaseToken());
            if (photo != null) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    activity.photoPurchased(photo);
                } else {
                    photo.purchaseToken = null;
                    photo.setPurchaseState(PurchaseState.CANCELLED);
                    photoMedicalRecordDao.update(photo);
                    updateUi();
                }
            }
        }
    }

    void initiatePurchaseFlow(String deviceType) {
        if (MICRO_DETECTION.equals(deviceType)) {
            billingManager.initiatePurchaseFlow(microDetectionSkuDetails);
        } else {
            billingManager.initiatePurchaseFlow(detectionSkuDetails);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
