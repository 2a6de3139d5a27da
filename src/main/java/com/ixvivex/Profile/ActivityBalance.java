/*
 * Shows the user's coin balance and five coin packs, and buys a pack through the in-app billing
 * helper. A tap on a pack section launches the purchase flow for its SKU; the purchase callback
 * queries the inventory, the inventory callback consumes the purchase, and the consume callback
 * sends the purchase details to the server and shows the returned coin total. When billing setup
 * finishes, any pack still owned is consumed through the same consume callback. The helper is
 * shared by all callbacks and is disposed and set to null in onDestroy, which the purchase and
 * consume callbacks check before going on.
 */
package com.ixvivex.Profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.R;
import com.ixvivex.billing.inapp.util.IabHelper;
import com.ixvivex.billing.inapp.util.IabResult;
import com.ixvivex.billing.inapp.util.Inventory;
import com.ixvivex.billing.inapp.util.MyIllegalStateException;
import com.ixvivex.billing.inapp.util.Purchase;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivityBalance extends AppCompatActivity implements
        FragmentSection.OnCompleteListener {
    /**
     * Intent extra holding the balance text shown in txt_balls when the screen opens.
     */
    public static final String PUT_EXTRA_COUN = "PUT_EXTRA_COUN";

    /**
     * Intent extra holding the value shown in the capsule-add section.
     */
    public static final String PUT_EXTRA_ADD = "PUT_EXTRA_ADD";

    /**
     * Intent extra holding the value shown in the capsule-open section.
     */
    public static final String PUT_EXTRA_OPEN = "PUT_EXTRA_OPEN";
    private static final String TAG = ActivityBalance.class.getName();


    private ApiClient mApiClient;

    private CoinPackClickMap mCoinPackClickMap;

    private IabHelper mHelper;

    /**
     * Last step of the billing chain: after a successful consume it reports the purchase to the
     * server, which answers with the new coin total.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                // Every purchase field is sent as a string, so the time, state and auto-renew flag
                // go through String.valueOf, while the signature and original JSON are passed as
                // the purchase returns them.
                ApiClient.MapJSON rootMap = new ApiClient.MapJSON();
                rootMap.put("DEVICE_TYPE", "android");
                rootMap.put("PURCHASE_SIGNATURE", purchase.getSignature());
                rootMap.putMapJSON("PURCHASE_ITEM_TYPE", purchase.getItemType())
                        .putMapJSON("PURCHASE_ORDER_ID", purchase.getOrderId())
                        .putMapJSON("PURCHASE_PACKAGE_NAME", purchase.getPackageName())
                        .putMapJSON("PURCHASE_PRODUCT_SKU", purchase.getSku())
                        .putMapJSON("PURCHASE_TIME", String.valueOf(purchase.getPurchaseTime()))
                        .putMapJSON("PURCHASE_STATE", String.valueOf(purchase.getPurchaseState()))
                        .putMapJSON("PURCHASE_DEVELOPER_PAYLOAD", purchase.getDeveloperPayload())
                        .putMapJSON("PURCHASE_TOKEN", purchase.getToken())
                        .putMapJSON("PURCHASE_IS_AUTORENEING", String.valueOf(purchase.isAutoRenewing()))
                        .putMapJSON("PURCHASE", purchase.getOriginalJson());
                JSONObject jsonRoot = mApiClient.getJson(rootMap);
                // The request goes to the profile.purchase endpoint on the session URL; a
                // successful reply carries TOTAL_COINS.
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityBalance.this, "profile.purchase/"), jsonRoot, new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(final ApiResult result) {
                        if (!result.isError()) {
                            try {
                                // The view update is posted with runOnUiThread so it runs on the
                                // main thread whatever thread delivers the reply; an error reply
                                // leaves the shown balance as it was.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String totalCoins = result.getString("TOTAL_COINS");
                                        ((TextView) findViewById(R.id.txt_balls)).setText(totalCoins);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
            } else {
                // A failed consume is shown through complain and nothing is sent to the server.
                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Runs after a successful purchase and consumes the purchase of the SKU last tapped, taken
     * from mCurrentSKU.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            startConsuming(inventory, mCurrentSKU);
        }


        // Consumes the owned purchase for sku; when the inventory holds no purchase for it, only
        // the log lines run. The return after consumeAsync skips the closing log line once a
        // consume has started.
        private void startConsuming(Inventory inventory, String sku) {

            Log.d(TAG, "startConsuming entered");
            Purchase myPurchase = inventory.getPurchase(sku);
            if (myPurchase != null) {
                try {
                    Log.d(TAG, "startConsuming consumeAsync reached");

                    mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                    return;
                } catch (MyIllegalStateException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "startConsuming leaved");
        }
    };

    /**
     * Receives the outcome of the purchase screen: a failure is reported through complain and
     * stops the chain, success starts the inventory query that leads to consumption.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);

                return;

            }

            Log.d(TAG, "Purchase successful.");

            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);

            } catch (MyIllegalStateException e) {
                e.printStackTrace();
            }

        }

    };


    /**
     * SKU of the pack last tapped; set in onPurchaseClicked and read when the inventory query that
     * follows the purchase returns.
     */
    private String mCurrentSKU;

    /**
     * Adds a FragmentSection built from caption and value; coinPackId becomes the fragment tag,
     * which onComplete uses to tell pack sections from plain ones. When isAddBalance is true,
     * containerId is ignored and the section goes into lout_balance_add.
     */
    private FragmentSection addSection(int containerId, String caption, String value, boolean isAddBalance, String coinPackId) {
        FragmentSection.SectionParcelable parce = new FragmentSection.SectionParcelable(R.layout.item_profile_balance);
        parce.setCaption(caption);
        parce.setValue(value);
        parce.setCaptionSize(0);
        FragmentSection frs = FragmentSection.newInstance(parce);
        getFragmentManager().beginTransaction().add(isAddBalance ? R.id.lout_balance_add : containerId, frs, coinPackId).commit();
        return frs;
    }

    public void onComplete(final FragmentSection frs) {
        // A pack section (tagged with its coin amount) buys that pack when tapped.
        if (!"".equals(frs.getTag()))
            frs.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is appended to a fixed prefix, so the section tagged "50" buys the
                    // SKU "ixvivex_coins_package_50".
                    onPurchaseClicked("ixvivex_coins_package_" + frs.getTag());
                }
            });
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        // Both capsule sections get an empty tag, so onComplete leaves them without a click
        // action.
        addSection(R.id.lout_balance_capsule, getString(R.string.profile_open_capsule), getIntent().getStringExtra(PUT_EXTRA_OPEN), false,  "");
        addSection(R.id.lout_balance_capsule, getString(R.string.balance_add_capsule), getIntent().getStringExtra(PUT_EXTRA_ADD), false,  "");
        ((TextView) findViewById(R.id.txt_balls)).setText(getIntent().getStringExtra(PUT_EXTRA_COUN));
        mApiClient = ApiClient.getInstance();
        mCoinPackClickMap = new CoinPackClickMap();
        // Each pack's tag is its coin amount and has to match a suffix consumed in the setup
        // callback below, or a leftover purchase of that pack is not consumed at startup.
        addSection(R.id.lout_balance_add, "25 коинов", "25", false, "25");
        addSection(R.id.lout_balance_add, "50 коинов", "50", false, "50");
        addSection(R.id.lout_balance_add, "100 коинов", "100", false, "100");
        addSection(R.id.lout_balance_add, "200 коинов", "200", false, "200");
        addSection(R.id.lout_balance_add, "300 коинов", "300", false, "300");
        String base64EncodedPublicKey = getString(R.string.base64_encoded_app_public_key);

        // The helper is built with the app's public key from resources; setup is asynchronous and
        // the callback below runs once it finishes.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    // A failed setup is only logged; the debug switch and the consume calls below
                    // still run.
                    if (!result.isSuccess()) {
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    }

                    try {
                        mHelper.enableDebugLogging(true);
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                    Log.d(TAG, "Setup successful. Querying inventory.");

                    // consume any coin packs left unconsumed from earlier purchases
                    consume("ixvivex_coins_package_25");
                    consume("ixvivex_coins_package_50");
                    consume("ixvivex_coins_package_100");
                    consume("ixvivex_coins_package_200");
                    consume("ixvivex_coins_package_300");

                }
            });
        } catch (MyIllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Queries the inventory with SKU details and consumes skuName's purchase when the inventory
     * has details for it; the result goes to mConsumeFinishedListener, so a consumed leftover is
     * reported to the server just like a new purchase.
     */
    public void consume(final String skuName) {
        try {
            Log.d(TAG, "Consuming coins");
            mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    try {
                        if (inventory.getSkuDetails(skuName) == null) {
                            return;
                        }
                        mHelper.consumeAsync(inventory.getPurchase(skuName), mConsumeFinishedListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Disposes the helper and sets the field to null, so billing callbacks that arrive later
     * return early.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) try {
            mHelper.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHelper = null;
    }


    /**
     * Starts the billing purchase screen for productSKU with request code 0 and an empty developer
     * payload; its outcome comes back through onActivityResult and the helper to
     * mPurchaseFinishedListener.
     */
    public void onPurchaseClicked(String productSKU) {
        try {
            mCurrentSKU = productSKU;
            int reqode = 0;
            String payload = "";
            mHelper.launchPurchaseFlow(this, mCurrentSKU, reqode, mPurchaseFinishedListener, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Logs the message and shows it in a dialog; a message containing "canceled." gets a fixed
     * cancellation text instead of the raw error.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        if (message != null && message.contains("canceled.")) {
            alert("Вы отказались от совершения покупки");
            return;
        }
        alert("Error: " + message);
    }

    /**
     * Shows a dialog whose single OK button only closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ActivityBalance : onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper takes results of its own purchase flow; any result it does not handle goes to
        // the default handler.
        if (mHelper != null) try {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        } catch (MyIllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps view IDs to click listeners; setOnClick attaches the listener stored under a view's ID
     * and does nothing for a null view or an unmapped ID.
     */
    public static class CoinPackClickMap extends HashMap<Integer, View.OnClickListener> {
        public void setOnClick(final View view) {
            if (view == null)
                return;
            final View.OnClickListener click = get(view.getId());
            if (click == null)
                return;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click.onClick(view);
                }
            });
        }
    }

}
