/*
 * Lists a brand's point stocks with the points held in each, and opens the journal screen from
 * them. onCreate reads the brand profile, sets up the toolbar, adds a header and footer to the
 * list view, wires the stocks button and calls loadDiscount. loadDiscount registers a load-next
 * listener that posts BRAND_ID to profile/stock.get/ and turns each returned object into a
 * ProfileItem. It also sets an item click handler that passes the tapped stock to
 * ActivityPointJournal. The button instead passes the brand itself with the all-stocks flag, so
 * the journal queries by BRAND_ID rather than STOCK_ID.
 */
package com.ixvivex.Profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvivex.Adapter.FeedAdapter;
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
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityPointStock extends BaseActivity {
    /**
     * Same key string as ActivityPointJournal.PUT_EXTRA_BRAND_PROFILE; the profile must be
     * present, since onCreate reads it without a null check.
     */
    public static final String PUT_EXTRA_BRAND_PROFILE = "PUT_EXTRA_BRAND_PROFILE";

    private RadioGroup mRdgCapsuleEvent;
    private RadioButton mRdbCapsuleOpen;
    private RadioButton mRdbCapsuleAdd;
    private String mOpen;
    private String mAdd;

    private ApiClient mApiClient;
    private Toolbar mToolbar;
    private ProfileItem mProfile;
    private DialogMenuListView mListMenu;

    private SwipeRefreshMemster refresh;

    private ProgressBarMemster mPrgBarFooter;
    private ListViewLoader mLvCapsule;
    private FeedAdapter mAdapterCapsule;
    private List<FeedItem> mListCapsule;
    private LinearLayout mEmptyLout;
    private CardView mCardViewProfileAbout;
    private Button mBtnStocks;
    private ImageView mImgProfile;
    private TextView mTxtLastName;
    private TextView mTxtFriend;
    private TextView mTxtAbout;
    private TextView mTxtName;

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
        setContentView(R.layout.activity_point_brand_stock);

        mProfile = getIntent().getParcelableExtra(PUT_EXTRA_BRAND_PROFILE);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.profile_balance_points_stocks));
        setToolbarIcon(mProfile.getImageUrlSmall());
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUpOrBack(getChildActivity(), null);
            }
        });

        mListMenu = new DialogMenuListView();


        mApiClient = ApiClient.getInstance();

        refresh = (SwipeRefreshMemster) findViewById(R.id.sw_slide_content);
        // Pull-to-refresh is off; the view is used only as a spinner during the request.
        refresh.setEnabled(false);

        mLvCapsule = (ListViewLoader) findViewById(R.id.lv_profile);
        mListCapsule = new ArrayList<>();
        mAdapterCapsule = new FeedAdapter(this, mListCapsule);
        // Replaced by the adapter that loadDiscount sets on the same list view.
        mLvCapsule.setAdapter(mAdapterCapsule);

        View header = getLayoutInflater().inflate(R.layout.fragment_account_capsules_header, null);

        View footer = getLayoutInflater().inflate(R.layout.feed_footer_list_view, null);
        mPrgBarFooter = (ProgressBarMemster) footer.findViewById(R.id.prg_bar);
        mPrgBarFooter.setColorBar(ContextCompat.getColor(this, R.color.title_gray_dark));

        // The header is added before loadDiscount sets its adapter, so item positions are shifted
        // by one header row, and the click handler relies on that.
        mLvCapsule.addHeaderView(header);
        mLvCapsule.addFooterView(footer);

        mBtnStocks = (Button) findViewById(R.id.btn_stocks);
        mBtnStocks.setOnClickListener(new StockClickListener());

        loadDiscount();
    }

    /**
     * Resets the list view, starts the spinner and sets up a fresh stock list and adapter; the
     * request itself is sent only when the list view calls onLoadNext.
     */
    private void loadDiscount() {
        mLvCapsule.reset();
        refresh.setRefreshing(true);
        final List<ProfileItem> list = new ArrayList<>();
        final ImageItemArrayAdapter adapter = new ImageItemArrayAdapter(this, R.layout.item_brand_balance, list);
        adapter.getAdapter().setFitAndCrop(true);
        // Rows use item_brand_balance: the photo, the name, and the notes text as the points
        // counter.
        adapter.getAdapter().setImgViewId(R.id.img_brand_photo);
        adapter.getAdapter().setTxtViewNameId(R.id.txt_brand_fullname);

        adapter.getAdapter().setTxtViewNotes(R.id.txt_brand_point_counter);
        mLvCapsule.setOnLoadNextListener(new ListViewLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(final int curPage) {
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityPointStock.this, "profile/stock.get/"), new ApiClient.MapJSON().putMapJSON("BRAND_ID", mProfile.getUserID()), new ApiResult.ApiResultListener() {

                    @Override
                    public void onResult(final ApiResult result) {
                        try {
                            // The early return on an error result still reaches the finally block,
                            // so the spinner stops.
                            if (result.isError()) {
                                return;
                            }

                            try {
                                result.getValueFromArray(result.getJSONResultArray(), new ApiResult.ApiJsonArrayListener() {
                                    @Override
                                    public void onGetValue(JSONObject object) {
                                        try {
                                            ProfileItem item = new ProfileItem();
                                            // The item is added before it is filled, so a missing
                                            // key below leaves a partly filled row in the list.
                                            list.add(item);
                                            // Each returned object nests the stock under STOCK,
                                            // with the points at its top level. Name and last name
                                            // are then overwritten with the stock's NAME and
                                            // DESCRIPTION, which the journal's header card shows.
                                            ApiLoader.loadProfileMinInfo(item, result, object.getJSONObject("STOCK"));
                                            item.setName(object.getJSONObject("STOCK").getString("NAME"));
                                            item.setLastName(object.getJSONObject("STOCK").getString("DESCRIPTION"));
                                            // POINTS is stored twice: as a number, which the
                                            // journal's card shows as its counter, and as text in
                                            // notes, which this row shows in
                                            // txt_brand_point_counter.
                                            item.setCountPoint(object.getInt("POINTS"));
                                            item.setNotes(String.valueOf(result.getInt(object, "POINTS")));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            adapter.notifyDataSetChanged();
                        } finally {
                            refresh.setRefreshing(false);
                        }

                    }
                });
            }
        });
        mLvCapsule.setAdapter(adapter);
        mLvCapsule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header row, so list index = position - 1. For example, the
                // first stock row is position 1 and maps to item 0. A tap on the header opens nothing.
                if (position < 1 || position > adapter.getCount())
                    return;
                // The upper bound also keeps out the footer. For example, with 2 stocks the count
                // is 2 and the footer sits at position 3, so 3 > 2 returns.
                ProfileItem item = (ProfileItem) adapter.getItem(position - 1);
                Intent intent = new Intent(ActivityPointStock.this, ActivityPointJournal.class);
                // The stock item goes in as the profile, and with no all-stocks flag the journal
                // sends this item's user ID as STOCK_ID.
                intent.putExtra(ActivityPointJournal.PUT_EXTRA_BRAND_PROFILE, item);
                startActivity(intent);
                // The age field is zeroed after the journal is started, and the list is redrawn so
                // the row reflects it.
                item.setAge(0);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens the journal for the brand profile itself, with PUT_EXTRA_ALL_STOCKS set. The journal
     * then lists the transactions of all the brand's stocks.
     */
    private class StockClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ActivityPointStock.this, ActivityPointJournal.class);
            intent.putExtra(ActivityPointJournal.PUT_EXTRA_BRAND_PROFILE, mProfile).putExtra(ActivityPointJournal.PUT_EXTRA_ALL_STOCKS, true);
            startActivity(intent);
        }
    }
}
