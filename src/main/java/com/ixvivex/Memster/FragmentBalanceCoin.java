/*
 * Shows a coin balance and sells coin packs through in-app billing. onCreateView fills the screen
 * from the three strings given to newInstance, wires five pack buttons and starts an IabHelper;
 * once setup finishes, the helper tries to consume any owned pack. A click launches the purchase
 * flow. Its result arrives through ActivityResultBus, a successful purchase leads to an inventory
 * query and consumption of the recorded SKU, and the server's reply updates the shown total.
 * onDestroy disposes mHelper and sets it to null, which the billing listeners check before going
 * on.
 */
package com.ixvivex.Memster;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvivex.ActivityResultLoader.ActivityResultBus;
import com.ixvivex.ActivityResultLoader.ActivityResultEvent;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Profile.ActivityBalance;
import com.ixvivex.Profile.FragmentSection;
import com.ixvivex.R;
import com.ixvivex.billing.inapp.util.IabHelper;
import com.ixvivex.billing.inapp.util.IabResult;
import com.ixvivex.billing.inapp.util.Inventory;
import com.ixvivex.billing.inapp.util.MyIllegalStateException;
import com.ixvivex.billing.inapp.util.Purchase;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import org.json.JSONObject;

public class FragmentBalanceCoin extends Fragment implements FragmentSection.OnCompleteListener {
    /**
     * Bundle keys for the strings shown as the coin total and as the values of the two capsule
     * sections; onCreate reads them back.
     */
    private static final String PUT_EXTRA_COUN_PARAM = "param1";
    private static final String PUT_EXTRA_ADD_PARAM = "param2";
    private static final String PUT_EXTRA_OPEN_PARAM = "param3";
    private String mCoins;
    private String mAdd;
    private String mOpen;
    private OnFragmentInteractionListener mListener;
    private View mView;
    private ApiClient mApiClient;
    private ActivityBalance.CoinPackClickMap mCoinPackClickMap;
    /**
     * Logs are tagged with ActivityBalance's class name, not this fragment's.
     */
    private static final String TAG = ActivityBalance.class.getName();
    private IabHelper mHelper;
    /**
     * Set by onPurchaseClicked just before the purchase flow starts and read by the inventory
     * listener afterwards, so it names the SKU to consume after a successful purchase.
     */
    private String mCurrentSKU;

    /**
     * Each button starts buying its pack.
     */
    private View.OnClickListener mCoinListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any other view id is ignored, so a new pack needs its own case here as well as a
            // setOnClickListener call in onCreateView.
            switch (v.getId()) {
                case R.id.btnCoin25:
                    onPurchaseClicked("ixvivex_coins_package_25");
                    break;
                case R.id.btnCoin50:
                    onPurchaseClicked("ixvivex_coins_package_50");
                    break;
                case R.id.btnCoin100:
                    onPurchaseClicked("ixvivex_coins_package_100");
                    break;
                case R.id.btnCoin200:
                    onPurchaseClicked("ixvivex_coins_package_200");
                    break;
                case R.id.btnCoin300:
                    onPurchaseClicked("ixvivex_coins_package_300");
                    break;
            }
        }
    };

    /**
     * Maps view ids to click listeners. setOnClick looks up the listener for the view's id and, if
     * one is found, installs a wrapper that always hands it the original view. A null view or an
     * unmapped id leaves the view unchanged.
     */
    public static class CoinPackClickMap extends HashMap<Integer, View.OnClickListener> {
        public void setOnClick(final View view) {
            if (view != null) {
                final View.OnClickListener click = this.get(view.getId());
                if (click != null)
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            click.onClick(view);
                        }
                    });
            }
        }
    }

    public FragmentBalanceCoin() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param coins Parameter 1.
     * @param add  Parameter 2.
     * @param open Parameter 3.
     * @return A new instance of fragment FragmentBalanceCoin.
     */
    public static FragmentBalanceCoin newInstance(String coins, String add, String open) {
        FragmentBalanceCoin fragment = new FragmentBalanceCoin();
        Bundle args = new Bundle();
        args.putString(PUT_EXTRA_COUN_PARAM, coins);
        args.putString(PUT_EXTRA_ADD_PARAM, add);
        args.putString(PUT_EXTRA_OPEN_PARAM, open);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three strings stay null and onCreateView passes null to the
        // sections and to the balance text.
        if (getArguments() != null) {
            mCoins = getArguments().getString(PUT_EXTRA_COUN_PARAM);
            mAdd = getArguments().getString(PUT_EXTRA_ADD_PARAM);
            mOpen = getArguments().getString(PUT_EXTRA_OPEN_PARAM);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_balance_layout, container, false);
        // Kept so the server callback in the consume listener can find txt_balls after this method
        // has returned.
        mView = view;
        // Both sections go into the same container in call order; with isAddBalance false,
        // addSection never switches to lout_balance_add.
        addSection(R.id.lout_balance_capsule, getString(R.string.profile_open_capsule), mOpen, false, "");
        addSection(R.id.lout_balance_capsule, getString(R.string.balance_add_capsule), mAdd, false, "");
        TextView txtBalls = (TextView) view.findViewById(R.id.txt_balls);
        txtBalls.setText(mCoins);
        TextView btnCoin25 = (TextView) view.findViewById(R.id.btnCoin25);
        TextView btnCoin50 = (TextView) view.findViewById(R.id.btnCoin50);
        TextView btnCoin100 = (TextView) view.findViewById(R.id.btnCoin100);
        TextView btnCoin200 = (TextView) view.findViewById(R.id.btnCoin200);
        TextView btnCoin300 = (TextView) view.findViewById(R.id.btnCoin300);
        btnCoin25.setOnClickListener(mCoinListener);
        btnCoin50.setOnClickListener(mCoinListener);
        btnCoin100.setOnClickListener(mCoinListener);
        btnCoin200.setOnClickListener(mCoinListener);
        btnCoin300.setOnClickListener(mCoinListener);
        mApiClient = ApiClient.getInstance();
        mCoinPackClickMap = new ActivityBalance.CoinPackClickMap();

        // Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = getString(R.string.base64_encoded_app_public_key);
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // A failed setup is only logged. Debug logging and the five consume calls
                    // below run either way, each wrapped in its own exception handling.
                    if (!result.isSuccess())
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    try {
                        mHelper.enableDebugLogging(true);
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // Consuming at start-up clears any pack still owned, so the same pack can be
                    // bought again, and each successful consumption is reported to the server
                    // through mConsumeFinishedListener.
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

        return view;
    }

    /**
     * Does nothing while mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Completion of a section is accepted and ignored.
     */
    @Override
    public void onComplete(FragmentSection frs) {

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Builds a section from the item_profile_balance layout with the given caption and value, and
     * adds it as a child fragment under the tag coinPackId.
     */
    private FragmentSection addSection(int addTo, String caption, String value, boolean isAddBalance, String coinPackId) {
        FragmentSection.SectionParcelable parce = new FragmentSection.SectionParcelable(R.layout.item_profile_balance);
        parce.setCaption(caption);
        parce.setValue(value);
        parce.setCaptionSize(0);

        FragmentSection frs = FragmentSection.newInstance(parce);

        // isAddBalance replaces addTo with lout_balance_add; both calls in onCreateView pass
        // false.
        int idTarget = addTo;
        if (isAddBalance) {
            idTarget = R.id.lout_balance_add;
        }
        // commit() is asynchronous, so the section is attached only after this method returns.
        // Sections are this fragment's children, so they go with it.
        getChildFragmentManager().beginTransaction().add(idTarget, frs, coinPackId).commit();

        return frs;
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // Called by the helper with the outcome of launchPurchaseFlow.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // mHelper is null after onDestroy, so a result that arrives then is dropped.
            if (mHelper == null) return;
            if (result.isFailure()) {
                // Failures, including a cancelled purchase, end here without querying the
                // inventory or consuming anything.
                complain("Error purchasing: " + result);
                return;
            } else {
                Log.d(TAG, "Purchase successful.");
                try {
                    // Consumption takes its Purchase from a fresh inventory, so the query runs
                    // first; mGotInventoryListener then consumes mCurrentSKU.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (MyIllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // Reached after consumeAsync, both for purchases found at start-up by consume and
                // for new ones found by startConsuming.
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    // If we were disposed of in the meantime, quit.
                    if (mHelper == null) return;

                    if (result.isSuccess()) {
                        // Report the consumed purchase to the server and show the new coin total
                        Log.d(TAG, "Consumption successful. Provisioning.");
                        // Every Purchase field is sent as a string next to the signature and the
                        // raw purchase JSON; the time, state and auto-renew flag go through
                        // String.valueOf.
                        ApiClient.MapJSON params = new ApiClient.MapJSON();
                        params.put("DEVICE_TYPE", "android");
                        params.put("PURCHASE_SIGNATURE", purchase.getSignature());
                        params.putMapJSON("PURCHASE_ITEM_TYPE", purchase.getItemType())
                                .putMapJSON("PURCHASE_ORDER_ID", purchase.getOrderId())
                                .putMapJSON("PURCHASE_PACKAGE_NAME", purchase.getPackageName())
                                .putMapJSON("PURCHASE_PRODUCT_SKU", purchase.getSku())
                                .putMapJSON("PURCHASE_TIME", String.valueOf(purchase.getPurchaseTime()))
                                .putMapJSON("PURCHASE_STATE", String.valueOf(purchase.getPurchaseState()))
                                .putMapJSON("PURCHASE_DEVELOPER_PAYLOAD", purchase.getDeveloperPayload())
                                .putMapJSON("PURCHASE_TOKEN", purchase.getToken())
                                .putMapJSON("PURCHASE_IS_AUTORENEING", String.valueOf(purchase.isAutoRenewing()))
                                .putMapJSON("PURCHASE", purchase.getOriginalJson());
                        // The request goes to profile.purchase/ with the user session added by
                        // getUrlWithUserSession, and the reply is handled in the callback.
                        JSONObject jsonRoot = mApiClient.getJson(params);
                        mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "profile.purchase/"),
                                jsonRoot, new ApiResult.ApiResultListener() {
                                    @Override
                                    public void onResult(final ApiResult result) {
                                        // Only a successful reply updates the screen; an error
                                        // reply changes nothing and shows no message.
                                        if (!result.isError()) {
                                            try {
                                                // The text view is updated on the UI thread through
                                                // runOnUiThread. If the fragment has lost its
                                                // activity, getActivity() returns null and the
                                                // resulting exception is caught and printed.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The server's TOTAL_COINS replaces the shown
                                                        // balance rather than being added to it.
                                                        String totalCoins = result.getString("TOTAL_COINS");
                                                        TextView txtBalls = (TextView) mView.findViewById(R.id.txt_balls);
                                                        txtBalls.setText(totalCoins);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    } else {
                        // A failed consumption is shown to the user, and nothing is sent to the
                        // server.
                        complain("Error while consuming: " + result);
                    }
                    Log.d(TAG, "End consumption flow.");
                }
            };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after the inventory query that follows a purchase; a failed query is reported and
        // nothing is consumed.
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

        // Consumes only when the inventory holds a purchase for productSKU; with a null SKU or no
        // such purchase, it only logs. If consumeAsync throws MyIllegalStateException, the
        // exception is printed and the method falls through to the final log.
        private void startConsuming(Inventory inventory, String productSKU) {
            Log.d(TAG, "startConsuming entered");
            Purchase myPurchase = inventory.getPurchase(productSKU);
            if (myPurchase != null && myPurchase != null) {
                if (myPurchase != null) {
                    // There is a purchase of this SKU, so consume it
                    try {
                        Log.d(TAG, "startConsuming consumeAsync reached");
                        mHelper.consumeAsync(inventory.getPurchase(productSKU), mConsumeFinishedListener);
                        return;
                    } catch (MyIllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "startConsuming leaved");
        }
    };

    /**
     * Queries the inventory and consumes the purchase of the given SKU if its details are listed.
     */
    public void consume(final String skuName) {

        try {
            Log.d(TAG, "Consuming coins");
            // The listener runs when the query completes. Its result is not checked, so a failed
            // query that gives a null inventory ends in the catch below.
            mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    try {
                        // Exceptions from the lookup or from consumeAsync are caught and printed,
                        // so each pack's consume call ends on its own without affecting the others
                        // started from the setup callback.
                        if (inventory.getSkuDetails(skuName) != null) {
                            mHelper.consumeAsync(inventory.getPurchase(skuName), mConsumeFinishedListener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHelper != null) {
            try {
                // dispose may throw; the catch makes sure mHelper is still cleared below.
                mHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The billing callbacks check mHelper for null, so this makes any that arrive later return
        // early.
        mHelper = null;
    }

    /**
     * Starts the billing flow from the fragment's activity with request code 0 and an empty
     * developer payload. The outcome returns through onActivityResult and then
     * mPurchaseFinishedListener.
     */
    public void onPurchaseClicked(String productSKU) {

        try {
            String payload = "";
            int reqode = 0;
            mCurrentSKU = productSKU; // record the current purchase type
            mHelper.launchPurchaseFlow(getActivity(), productSKU, reqode,
                    mPurchaseFinishedListener, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A message containing "canceled." gets a fixed cancellation notice. Any other message,
     * including null, is shown prefixed with "Error: ", so null appears as "Error: null".
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        if (message != null && message.contains("canceled.")) {
            alert("Вы отказались от совершения покупки");
        } else {
            alert("Error: " + message);
        }
    }

    /**
     * Builds a plain dialog on the current activity. The OK button has no listener, so pressing it
     * only dismisses the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * The purchase screen's result reaches ActivityMemster, which posts it to ActivityResultBus;
     * this fragment takes it from there while started.
     */
    @Override
    public void onStart() {
        super.onStart();
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    /**
     * Pairs with onStart, so results are delivered only while the fragment is started and the
     * subscriber is registered at most once.
     */
    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ActivityBalance : onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results that arrive after onDestroy are ignored, because mHelper is null by then.
        if (mHelper != null) {
            try {
                // Pass the result to the billing helper; fall back to the default handling otherwise
                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
            } catch (MyIllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
