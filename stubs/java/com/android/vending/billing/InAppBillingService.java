/*
 * Stand-in for the Google Play Store app's in-app billing service (IInAppBillingService, billing
 * API version 3, which the Play Store hosts on a device and apps bind to with the action
 * "com.android.vending.billing.InAppBillingService.BIND") and for its purchase screen. No such
 * host exists here, so IabHelper gets this object from bind(Context) instead of a binder.
 *
 * It answers unpaid: billing is supported, nothing is owned and no product details are listed,
 * and the purchase screen ends without payment (RESULT_CANCELED, RESPONSE_CODE 4, item
 * unavailable). Consuming a purchase the host does not hold fails (8, item not owned).
 * Only a test's own call changes that: setPendingPurchase(json, signature) makes the next
 * purchase screen return that purchase (RESULT_OK), which the host then holds as owned until it
 * is consumed; cancelNextPurchase() makes the next purchase screen end as the user backing out
 * of it (RESULT_CANCELED, RESPONSE_CODE 1, user canceled), still unpaid; reset() forgets these.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final Object LOCK = new Object();
    private static String sPendingPurchaseJson;
    private static String sPendingSignature;
    private static boolean sCancelNext;
    // Purchases the host holds: their JSON and signature, in order
    private static final ArrayList<String> sOwnedJson = new ArrayList<String>();
    private static final ArrayList<String> sOwnedSignatures = new ArrayList<String>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** The host's service, as a bound connection would hand it over. */
    public static InAppBillingService bind(Context context) {
        return new InAppBillingService();
    }

    /** For tests only: the next purchase screen returns this signed purchase as paid. */
    public static void setPendingPurchase(String purchaseJson, String signature) {
        synchronized (LOCK) {
            sPendingPurchaseJson = purchaseJson;
            sPendingSignature = signature;
        }
    }

    /** For tests only: the user backs out of the next purchase screen (nothing is bought). */
    public static void cancelNextPurchase() {
        synchronized (LOCK) {
            sCancelNext = true;
        }
    }

    /** For tests only: forgets the pending purchase or cancel and the purchases the host holds. */
    public static void reset() {
        synchronized (LOCK) {
            sCancelNext = false;
            sPendingPurchaseJson = null;
            sPendingSignature = null;
            sOwnedJson.clear();
            sOwnedSignatures.clear();
        }
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
    }

    /** No product details are listed. */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    /** The intent that opens the host's purchase screen for the product. */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buyIntent = new Intent(ACTION_PURCHASE);
        buyIntent.setPackage("com.android.vending");
        buyIntent.putExtra("packageName", packageName);
        buyIntent.putExtra("sku", sku);
        buyIntent.putExtra("type", type);
        buyIntent.putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putParcelable("BUY_INTENT", buyIntent);
        return answer;
    }

    /** The purchases the host holds (none, unless a test's purchase was bought and not consumed). */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            synchronized (LOCK) {
                for (int i = 0; i < sOwnedJson.size(); i++) {
                    skus.add(jsonField(sOwnedJson.get(i), "productId"));
                    data.add(sOwnedJson.get(i));
                    signatures.add(sOwnedSignatures.get(i));
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** Consumes a purchase the host holds; an unknown token fails with item not owned. */
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (LOCK) {
            for (int i = 0; i < sOwnedJson.size(); i++) {
                String token = jsonField(sOwnedJson.get(i), "purchaseToken");
                if (token.length() > 0 && token.equals(purchaseToken)) {
                    sOwnedJson.remove(i);
                    sOwnedSignatures.remove(i);
                    return BILLING_RESPONSE_RESULT_OK;
                }
            }
        }
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The host's purchase screen. On a device the app starts the buy intent with
     * startIntentSenderForResult and the Play Store screen's result comes to the activity's
     * onActivityResult. Here the host plays that screen: after the current main-thread message it
     * delivers its result to the activity's onActivityResult(requestCode, resultCode, data).
     */
    public void startBuyIntentForResult(final Activity activity, Intent buyIntent, final int requestCode) {
        final Intent data = new Intent();
        final int resultCode;
        synchronized (LOCK) {
            if (sPendingPurchaseJson != null) {
                data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                data.putExtra("INAPP_PURCHASE_DATA", sPendingPurchaseJson);
                data.putExtra("INAPP_DATA_SIGNATURE", sPendingSignature);
                sOwnedJson.add(sPendingPurchaseJson);
                sOwnedSignatures.add(sPendingSignature != null ? sPendingSignature : "");
                sPendingPurchaseJson = null;
                sPendingSignature = null;
                resultCode = Activity.RESULT_OK;
            } else {
                data.putExtra("RESPONSE_CODE", sCancelNext ? BILLING_RESPONSE_RESULT_USER_CANCELED
                        : BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
                sCancelNext = false;
                resultCode = Activity.RESULT_CANCELED;
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (Exception e) {
                    throw new RuntimeException("Could not deliver the purchase result", e);
                }
            }
        });
    }

    private static String jsonField(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (Exception e) {
            return "";
        }
    }
}
