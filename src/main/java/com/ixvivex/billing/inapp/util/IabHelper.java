/*
 * Wraps the billing host's service for listing, buying and consuming in-app products. startSetup
 * must finish with OK before any other operation is allowed. Only one of queryInventoryAsync,
 * consumeAsync and launchPurchaseFlow may run at a time: flagStartAsync throws while the flag is
 * set, and flagEndAsync clears it when an operation ends. Queries and consumes run as runnables
 * posted to the main-thread handler. A purchase stays open until the activity passes its result to
 * handleActivityResult. Every owned or bought purchase goes through verifyPurchase before it can
 * be reported as a success, and dispose makes pending runnables end without calling their
 * listeners.
 */
package com.ixvivex.billing.inapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper of the coin screens. It talks to the billing host's service (in-app
 * billing API version 3), runs one asynchronous operation at a time and calls every listener on
 * the main thread. Each purchase the host reports is checked against the base64 RSA public key
 * given to the constructor; a purchase whose signature does not verify (always, when the key is
 * empty or invalid) is never handed out as a success.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    // Response codes of the billing host
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own result codes
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * The helper's own codes are negative, which keeps them apart from the host's codes listed
     * above. getResponseDesc names both kinds.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    // Bundle keys of the billing host's answers
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    /**
     * Set in a getPurchases answer when more owned purchases remain. queryPurchases passes it back
     * to fetch the next page.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Holds the application context where one exists, so the helper does not keep the caller's
     * activity alive.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Every posted operation, and each listener call it makes, runs through this main-looper
     * handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mDebugLog = false;
    /**
     * Set by the first startSetup and never cleared, so a second startSetup throws even after a
     * failed setup.
     */
    private boolean mSetupStarted = false;
    /**
     * True only after the host answered OK to isBillingSupported. checkSetupDone rejects
     * operations until then, and dispose clears it.
     */
    private boolean mSetupDone = false;
    /**
     * Once set, the public operations throw through checkNotDisposed, and runnables already posted
     * return without calling their listeners.
     */
    private boolean mDisposed = false;
    /**
     * Enforces the one-operation-at-a-time rule. mAsyncOperation holds the running operation's
     * name for the error message and the logs.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * Null until setup binds it and again after dispose. Operations reach it only after
     * checkSetupDone has passed.
     */
    private InAppBillingService mService;

    // The purchase flow in progress
    private int mRequestCode;
    /**
     * Item type used for the Purchase built in handleActivityResult. launchPurchaseFlow always
     * sets it to inapp.
     */
    private String mPurchasingItemType;
    /**
     * Non-null only while a launched purchase waits for its result. handleActivityResult takes and
     * clears it, so each stored listener is called at most once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Connects to the billing host and checks that it supports in-app products. The listener is
     * called on the main thread once the host answered.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) throws MyIllegalStateException {
        checkNotDisposed();
        if (mSetupStarted) throw new MyIllegalStateException("IAB helper is already set up.");
        mSetupStarted = true;
        logDebug("Starting in-app billing setup.");
        // Posting means the listener always runs after startSetup has returned, even when binding
        // fails at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A dispose between the call and this runnable ends setup without calling the
                // listener.
                if (mDisposed) return;
                IabResult result;
                mService = InAppBillingService.bind(mContext);
                // With no bound service the result is BILLING_UNAVAILABLE (3), and mSetupDone
                // stays false.
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Only OK enables the other operations. Any other answer, such as 3 on a
                    // device without billing, goes to the listener as the host gave it.
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        mSetupDone = true;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    }
                }
                logDebug("Setup finished: " + result);
                if (listener != null) listener.onIabSetupFinished(result);
            }
        });
    }

    /** Disconnects from the billing host. Pending operations end without calling their listeners. */
    public void dispose() {
        logDebug("Disposing.");
        // Clearing the purchase listener makes a later handleActivityResult return false, as if no
        // purchase were pending.
        mSetupDone = false;
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws MyIllegalStateException {
        // Queries purchases only and skips the product details.
        queryInventoryAsync(false, listener);
    }

    /**
     * Lists the owned purchases whose signature verifies and, with querySkuDetails, the host's
     * details of the owned products. The listener always gets an Inventory (empty on failure).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener)
            throws MyIllegalStateException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Throws while another operation runs. The flag set here is cleared by the posted runnable
        // on each of its paths.
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    flagEndAsync();
                    return;
                }
                // A fresh Inventory for each query. On a failure it still holds whatever was added
                // before the failure.
                Inventory inventory = new Inventory();
                IabResult result = queryPurchases(inventory);
                // Details are asked for only when the purchase query succeeded. A details failure
                // replaces the result, but the purchases stay in the inventory.
                if (result.isSuccess() && querySkuDetails) {
                    IabResult detailsResult = querySkuDetails(inventory);
                    if (detailsResult.isFailure()) result = detailsResult;
                }
                // Ended before the listener runs, so the listener can start another operation.
                flagEndAsync();
                logDebug("Inventory query finished: " + result);
                if (!mDisposed && listener != null) listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /** Consumes an owned purchase at the billing host, so that the product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws MyIllegalStateException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    flagEndAsync();
                    return;
                }
                IabResult result;
                // A null purchase ends with ITEM_NOT_OWNED (8) and makes no call to the host.
                if (purchase == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "No purchase to consume.");
                } else if (TextUtils.isEmpty(purchase.getToken())) {
                    // Consuming needs the purchase token, so a purchase with an empty token never
                    // reaches the host.
                    result = new IabResult(IABHELPER_MISSING_TOKEN,
                            "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    // The host call runs inside the posted runnable, on the main thread.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                }
                flagEndAsync();
                logDebug("Consume finished: " + result);
                if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Asks the billing host for a buy intent for the product and starts the host's purchase
     * screen with it for a result under requestCode. The screen's result reaches the activity's
     * onActivityResult, which must hand it to handleActivityResult; that calls the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws MyIllegalStateException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku);
        // Called synchronously, unlike the posted operations. extraData is passed to the host
        // unchanged.
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                ITEM_TYPE_INAPP, extraData);
        // A bundle without a response code counts as OK; see getResponseCodeFromBundle.
        int response = getResponseCodeFromBundle(buyIntentBundle);
        Intent buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        // An OK answer without an intent still fails, as IABHELPER_BAD_RESPONSE. On this path the
        // flag is ended and the listener is called directly, before launchPurchaseFlow returns.
        if (response != BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
            flagEndAsync();
            IabResult result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Unable to buy item");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
            return;
        }
        // Stored only once the screen is about to start, so that handleActivityResult can match
        // the result by this request code.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchasingItemType = ITEM_TYPE_INAPP;
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        // The async flag stays set from here until handleActivityResult handles the matching
        // result.
        mService.startBuyIntentForResult(act, buyIntent, requestCode);
    }

    /**
     * Handles the purchase screen's result. Returns false when the result is not the one of the
     * purchase flow in progress, so the caller handles it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) throws MyIllegalStateException {
        // Checked before the disposed and setup checks. A result for another request, or one that
        // arrives after dispose cleared the listener, therefore returns false instead of throwing.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        // The listener is taken and cleared before any call to it. A repeated result is then
        // ignored, and the listener may start a new purchase.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // The host's screen returned no intent, so the result is BAD_RESPONSE with no purchase.
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Missing extras or a missing RESPONSE_CODE read as OK.
        int response = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        logDebug("Purchase result: resultCode " + resultCode + ", response " + getResponseDesc(response));

        // Both the activity result and the host's code must be OK. For example, resultCode
        // RESULT_OK with response 7 goes to the next branch and reports code 7.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // A parsed purchase whose signature fails still goes to the listener, but with
            // VERIFICATION_FAILED and never as a success.
            if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen returned RESULT_OK but the host gave an error, so the host's code is
            // reported.
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED && response != BILLING_RESPONSE_RESULT_OK
                && response != BILLING_RESPONSE_RESULT_USER_CANCELED) {
            // A cancel that carries an error code, such as 6, reports that code. A cancel with 0
            // or 1 falls through to the next branch as a user cancel.
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // Any other activity result code is reported as unknown, with the code in the message.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                    "Unknown purchase response: " + resultCode), null);
        }
        return true;
    }

    private IabResult queryPurchases(Inventory inventory) {
        String continueToken = null;
        boolean verificationFailed = false;
        // Pages through the owned purchases. Each answer may carry a continuation token, and the
        // loop repeats until the token is null or empty.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(owned);
            // An error on any page ends the query, while purchases from earlier pages stay in the
            // inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are parallel: signature i signs data entry i. A missing list or a
            // length mismatch therefore fails the query.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying owned items).");
            }
            for (int i = 0; i < dataList.size(); i++) {
                String purchaseData = dataList.get(i);
                String signature = signatureList.get(i);
                // Unverified purchases are left out without stopping the loop, and the flag turns
                // the final result into VERIFICATION_FAILED. For example, 3 owned purchases with 1
                // bad signature give an inventory of 2 and a failure result.
                if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Log.w(TAG, "Purchase signature verification FAILED, purchase not added: " + purchaseData);
                    verificationFailed = true;
                    continue;
                }
                try {
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                } catch (JSONException e) {
                    // One unparsable entry ends the whole query, even on a later page.
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        if (verificationFailed) {
            return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inventory) {
        List<String> skus = inventory.getOwnedSkus();
        // No owned products means nothing to ask for, which counts as success.
        if (skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }
        Bundle query = new Bundle();
        // The bundle takes an ArrayList, so the owned list is copied into one.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCodeFromBundle(details);
        ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // An OK code without a details list becomes BAD_RESPONSE, while an error code is passed on
        // as it is.
        if (response != BILLING_RESPONSE_RESULT_OK || detailsList == null) {
            return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Error refreshing inventory (querying prices of items).");
        }
        for (String json : detailsList) {
            try {
                // One malformed entry fails the details query, but the details added before it
                // stay in the inventory.
                inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
            } catch (JSONException e) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse SKU details.");
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Checks the purchase data's SHA1withRSA signature against the app's X.509 (base64) public
     * key. An empty or invalid key, or an empty signature, fails.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty inputs are rejected before any crypto, so a helper built without a key never
        // verifies a purchase.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the purchase JSON as the host sent it,
            // so the data must not be reformatted before this check.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Readable name for a host or helper code, used in log text. Unlisted codes get a generic text
     * that includes the number.
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User Canceled";
            case 2: return "Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item not owned";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_MISSING_TOKEN: return "Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "Unknown error";
            default: return "Unknown response code " + code;
        }
    }

    /**
     * Reads RESPONSE_CODE from a host answer. A null bundle or a missing code counts as OK. Any
     * Number, such as a Long 7, becomes its int value, and any other type becomes BAD_RESPONSE
     * (-1002).
     */
    private static int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private static int getResponseCodeFromIntent(Intent i) {
        // An intent without extras gives a null bundle, which reads as OK.
        return getResponseCodeFromBundle(i.getExtras());
    }

    private void checkNotDisposed() throws MyIllegalStateException {
        if (mDisposed) throw new MyIllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) throws MyIllegalStateException {
        if (!mSetupDone) {
            throw new MyIllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws MyIllegalStateException {
        if (mAsyncInProgress) {
            throw new MyIllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        // The name is kept so that a rejected start can report which operation is still running.
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
