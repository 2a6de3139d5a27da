/*
 * Shows a header card for one profile and a list of its point transactions, fetched from the
 * profile/stock.transactions/ endpoint. onCreate reads the profile from the intent, fills the card
 * and toolbar, then calls loadJournal. loadJournal builds a fresh adapter over a local list and
 * registers a load-next listener on the ListViewLoader. When that listener fires, the request goes
 * out with either BRAND_ID or STOCK_ID. Each returned object becomes a FeedItem through
 * ApiLoader.loadDiscount, and the adapter is told to redraw. The swipe view serves only as a busy
 * indicator.
 */
package com.ixvivex.Profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivex.Adapter.FeedAdapter;
import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemArrayAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the point journal for the profile passed in PUT_EXTRA_BRAND_PROFILE: a stock's
 * transactions, or, if PUT_EXTRA_ALL_STOCKS is present at all, those of all the brand's stocks.
 * Only the key's presence is checked, not its value.
 */
public class ActivityPointJournal extends BaseActivity {
    public static final String PUT_EXTRA_BRAND_PROFILE = "PUT_EXTRA_BRAND_PROFILE";
    public static final String PUT_EXTRA_ALL_STOCKS = "PUT_EXTRA_ALL_STOCKS";

    private String mRbtClickedType;
    private ApiClient mApiClient;
    private Toolbar mToolbar;
    private ProfileItem mProfile;
    private DialogMenuListView mListMenu;

    private SwipeRefreshMemster refresh;

    private FeedItem mFeedSelected;
    private ProgressBarMemster mPrgBarFooter;
    private ListViewLoader mLvCapsule;
    /**
     * Shown only until loadJournal puts its own ImageItemArrayAdapter on the same list view.
     */
    private FeedAdapter mAdapterCapsule;
    private List<FeedItem> mListCapsule;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_brand_stock_journal);

        mApiClient = ApiClient.getInstance();

        mFeedSelected = new FeedItem();

        // The profile extra is required: its fields are read below without a null check, so a
        // missing extra fails here in onCreate.
        mProfile = getIntent().getParcelableExtra(PUT_EXTRA_BRAND_PROFILE);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.profile_balance_points_stocks_journal));
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUpOrBack(getChildActivity(), null);
            }
        });

        ImageView img = (ImageView) findViewById(R.id.img_card_view_icon);
        ServiceMethods.loadImage(this, img, mProfile.getImageUrlSmall(), false);

        // When opened from a stock row in ActivityPointStock, the name holds the stock's NAME, the
        // last name its DESCRIPTION and the count its POINTS, so the card describes that stock.
        TextView txt;
        txt = (TextView) findViewById(R.id.txt_card_view_title);
        txt.setText(mProfile.getName());
        txt = (TextView) findViewById(R.id.txt_card_view_description);
        txt.setText(mProfile.getLastName());
        txt = (TextView) findViewById(R.id.txt_card_view_total_counter);
        txt.setText(String.valueOf(mProfile.getCountPoint()));

        mListMenu = new DialogMenuListView();

        mApiClient = ApiClient.getInstance();

        refresh = (SwipeRefreshMemster) findViewById(R.id.sw_slide_content);
        // Pull-to-refresh is turned off; the view only shows a spinner while a request runs.
        refresh.setEnabled(false);

        mLvCapsule = (ListViewLoader) findViewById(R.id.lv_profile);
        mListCapsule = new ArrayList<>();
        mAdapterCapsule = new FeedAdapter(this, mListCapsule);
        mLvCapsule.setAdapter(mAdapterCapsule);

        View footer = getLayoutInflater().inflate(R.layout.feed_footer_list_view, null);
        mPrgBarFooter = (ProgressBarMemster) footer.findViewById(R.id.prg_bar);

        loadJournal();
    }

    /**
     * Resets the list view, starts the spinner and wires a new list and adapter; nothing is
     * fetched here, since requests go out only from onLoadNext. The list is local and captured by
     * the callbacks, so each call starts from an empty list.
     */
    private void loadJournal() {
        mLvCapsule.reset();
        refresh.setRefreshing(true);
        final List<FeedItem> list = new ArrayList<>();
        // Rows use item_stock_journal; the setters below map the item's name, notes and last name
        // onto the title, counter and date views.
        final ImageItemArrayAdapter adapter = new ImageItemArrayAdapter(this, R.layout.item_stock_journal, list);
        adapter.getAdapter().setFitAndCrop(true);
        adapter.getAdapter().setTxtViewNameId(R.id.txt_title);
        adapter.getAdapter().setTxtViewNotes(R.id.txt_counter);
        adapter.getAdapter().setTxtViewLastnameId(R.id.txt_date);

        adapter.getAdapter().setShowType(ImageItemAdapter.ImageShowType.SMALL);
        mLvCapsule.setOnLoadNextListener(new ListViewLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(final int curPage) {
                // Only the presence of the key is tested. An extra set to false still asks for the
                // whole brand's transactions.
                if (getIntent().hasExtra(PUT_EXTRA_ALL_STOCKS)) {
                    mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityPointJournal.this, "profile/stock.transactions/"), new ApiClient.MapJSON().putMapJSON("BRAND_ID", mProfile.getUserID()), new ApiResult.ApiResultListener() {

                        @Override
                        public void onResult(final ApiResult result) {
                            try {
                                // The early return on an error result still runs the finally
                                // block, so the spinner stops and the list stays as it was.
                                if (result.isError()) {
                                    return;
                                }

                                try {
                                    result.getValueFromArray(result.getJSONResultArray(), new ApiResult.ApiJsonArrayListener() {
                                        @Override
                                        public void onGetValue(JSONObject object) {
                                            try {
                                                FeedItem item = new FeedItem();
                                                // The item is added before it is filled, so if
                                                // loadDiscount throws, the row still shows with
                                                // whatever fields were already set.
                                                list.add(item);
                                                ApiLoader.loadDiscount(ActivityPointJournal.this, item, result, object);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // One redraw after all objects are read, not one per item.
                                adapter.notifyDataSetChanged();
                            } finally {
                                // The finally stops the spinner on every path, including the error
                                // return and any exception thrown above.
                                refresh.setRefreshing(false);
                            }
                        }
                    });
                } else {
                // The passed profile's user ID is sent as STOCK_ID: the tapped stock item.
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityPointJournal.this, "profile/stock.transactions/"), new ApiClient.MapJSON().putMapJSON("STOCK_ID", mProfile.getUserID()), new ApiResult.ApiResultListener() {

                    @Override
                    public void onResult(final ApiResult result) {
                        try {
                            if (result.isError()) {
                                return;
                            }

                            try {
                                result.getValueFromArray(result.getJSONResultArray(), new ApiResult.ApiJsonArrayListener() {
                                    @Override
                                    public void onGetValue(JSONObject object) {
                                        try {
                                            FeedItem item = new FeedItem();
                                            list.add(item);
                                            // Same per-object handling as the BRAND_ID branch: add
                                            // the item first, then fill it, logging errors per
                                            // object.
                                            ApiLoader.loadDiscount(ActivityPointJournal.this, item, result, object);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            adapter.notifyDataSetChanged();
                        } finally {
                            refresh.setRefreshing(false);
                        }
                    }
                });
                }
            }
        });
        // This replaces the FeedAdapter set in onCreate, so rows now come from the list filled by
        // the callbacks above.
        mLvCapsule.setAdapter(adapter);
    }
}
