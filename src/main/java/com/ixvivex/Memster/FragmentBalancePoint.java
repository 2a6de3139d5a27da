/*
 * Shows a profile's point balance and a list of brands with the points held at each. onCreateView
 * reads the profile from the arguments and requests its counters to fill the points text. It then
 * builds the list and calls load(false), which installs a brand adapter and a load-next callback
 * that fetches brands and appends them. Tapping a brand opens ActivityPointStock for it. Activity
 * results go to an IabHelper when one is held, and onDestroy disposes that helper.
 */
package com.ixvivex.Memster;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixvivex.Adapter.FeedAdapter;
import com.ixvivex.Adapter.ImageItemArrayAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Profile.ActivityBalance;
import com.ixvivex.Profile.ActivityPointStock;
import com.ixvivex.Profile.FragmentSection;
import com.ixvivex.R;
import com.ixvivex.billing.inapp.util.IabHelper;
import com.ixvivex.billing.inapp.util.MyIllegalStateException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Use the {@link com.ixvivex.Memster.FragmentBalancePoint#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentBalancePoint extends com.ixvivex.Slide.FragmentMemster
        implements FragmentSection.OnCompleteListener {
    /**
     * The log tag is ActivityBalance's class name, so this fragment's log lines appear under that
     * activity's tag.
     */
    private static final String TAG = ActivityBalance.class.getName();
    private View mView;
    private ProfileItem mProfile;
    /**
     * In-app billing helper, touched only when non-null: onActivityResult forwards results to it
     * and onDestroy disposes and clears it.
     */
    private IabHelper mHelper;
    /**
     * The list view first gets the empty FeedAdapter in onCreateView, and loadBrands then switches
     * it to the brand adapter.
     */
    private ListViewLoader mLvCapsule;
    private List<FeedItem> mListCapsule;
    private FeedAdapter mAdapterCapsule;
    private com.ixvivex.Other.SwipeRefreshMemster swipeRefresh;
    private ApiClient mApiClient;

    public FragmentBalancePoint() {
        // Required empty public constructor
    }
    /**
     * The profile is packed into the arguments by getBundle. onCreateView reads it back under the
     * "ARG_PARCE" key, so the bundle must carry it there or mProfile ends up null.
     */
    public static FragmentBalancePoint newInstance(ProfileItem profile) {
        FragmentBalancePoint frg = new FragmentBalancePoint();
        frg.setArguments(FragmentBalancePoint.getBundle(profile));
        return frg;
    }
    private void loadApi(){
      // This local variable hides the mApiClient field of the same name.
      final ApiClient mApiClient =  ApiClient.getInstance();
        // Requests the counters for mProfile's user id. mProfile and mView must both be set before
        // this call, as onCreateView does, because the callback reads both.
        mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(),"profile/counters.get/"),
                new ApiClient.MapJSON()
                        .putMapJSON("REL_USER_ID", mProfile.getUserID())
                ,new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {

                        // On an error result nothing is parsed and the points text keeps whatever
                        // it already showed.
                        if (!result.isError()) {

                            try {
                                ApiLoader.loadProfileCounter(mProfile,result,result.getJSONResult());


                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                            finally {
                                // This runs in finally, so the points text is set even when
                                // parsing the counters throws. In that case it shows the count
                                // mProfile held before the call.
                                TextView txtPoint = (TextView) mView.findViewById(R.id.txt_points);
                                txtPoint.setText(String.valueOf(mProfile.getCountPoint()));
                            }
                        }
                    }
                });
    }
    /**
     * Brands are loaded only when loadCapsule is false; passing true does nothing here.
     */
    public void load(boolean loadCapsule){

         if(!loadCapsule)
                loadBrands();
  }
   public void loadBrands(){

       // Resets the loader before a fresh adapter is installed, then turns the spinner on. The
       // spinner stays on until a brands response arrives.
       mLvCapsule.reset();
       swipeRefresh.setRefreshing(true);
       // Each call makes a new list and adapter. Every page fetched later appends to this one
       // list.
       final List<ProfileItem> list =new ArrayList<ProfileItem>();
       final ImageItemArrayAdapter adapter = new ImageItemArrayAdapter(getActivity(), R.layout.item_brand_balance, list);
       // Tells the adapter which views in item_brand_balance take the photo, the name and the
       // notes. The notes view receives the POINTS value set below.
       adapter.getAdapter().setFitAndCrop(true);
       adapter.getAdapter().setImgViewId(R.id.img_brand_photo);
       adapter.getAdapter().setTxtViewFullNameId(R.id.txt_brand_fullname);
       adapter.getAdapter().setTxtViewNotes(R.id.txt_brand_point_counter);

       mLvCapsule.setOnLoadNextListener(new com.ixvivex.ApiLoader.ListViewLoader.OnLoadNextListener() {
           @Override
           public void onLoadNext(int curPage) {

              // curPage is not sent; every page request calls brands.get with an empty parameter
              // map.
              mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(),"profile/brands.get/"),
                       new ApiClient.MapJSON()
                       , new ApiResult.ApiResultListener() {
                           @Override
                           public void onResult(final ApiResult result) {
                       try {
                           // Returning inside the try still runs the finally, so the spinner also
                           // stops on error results.
                           if (result.isError()) {
                               return;
                           }
                           try {
                               JSONObject jsonResult = result.getJSONResult();
                               result.getValueFromArray(jsonResult
                                       .getJSONArray("BRANDS"), new ApiResult.ApiJsonArrayListener() {
                                   @Override
                                   public void onGetValue(org.json.JSONObject obj) {
                                       try {
                                          // The item is added before its fields are parsed. If
                                          // USER or POINTS is missing, the entry stays in the list
                                          // with whatever was filled before the exception.
                                          ProfileItem item = new ProfileItem();
                                           list.add(item);
                                           ApiLoader.loadProfileMinInfo(item, result,obj.getJSONObject("USER"));
                                           // POINTS is stored twice, as notes text for the counter
                                           // view and as the numeric point count. For example, 25
                                           // gives notes "25" and a count of 25.
                                           item.setNotes(String.valueOf(result.getInt(obj, "POINTS")));
                                           item.setCountPoint(result.getInt(obj, "POINTS"));
                                       } catch (Exception e) {
                                           e.printStackTrace();
                                       }
                                   }

                               });
                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                           // Redraws once the array is walked, even when reading BRANDS threw
                           // partway, so the items added so far are shown.
                           adapter.notifyDataSetChanged();
                       }finally {
                           swipeRefresh.setRefreshing(false);
                       }
                           }
                       });
           }
       });
       // Replaces the FeedAdapter that onCreateView set.
       mLvCapsule.setAdapter(adapter);
       mLvCapsule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position,
                                   long id) {
               // The position is used directly as the adapter index because this list has no
               // header view. The brand is passed as the PUT_EXTRA_BRAND_PROFILE extra.
               ProfileItem brand = (ProfileItem) adapter.getItem(position);
               Intent intent = new Intent(getActivity(),ActivityPointStock.class);
               intent.putExtra("PUT_EXTRA_BRAND_PROFILE",brand);
               FragmentBalancePoint.this.startActivity(intent);
               // After the screen is started, the brand's age is set to 0 and the list is redrawn
               // so the row reflects it.
               brand.setAge(0);
               adapter.notifyDataSetChanged();
           }
       });

   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.fragment_account_points_layout, container, false);
        mView = view;
        mApiClient = ApiClient.getInstance();
        // mProfile must be read before loadApi, whose request sends its user id.
        mProfile = getArguments().getParcelable("ARG_PARCE");
        loadApi();
        mLvCapsule = (ListViewLoader)view.findViewById(R.id.lv_profile);

        mListCapsule = new java.util.ArrayList<>();
        mAdapterCapsule = new FeedAdapter(getActivity(),mListCapsule);
        // swipeRefresh must be bound before load(false), because loadBrands turns its spinner on.
        swipeRefresh = (com.ixvivex.Other.SwipeRefreshMemster)view.findViewById(R.id.sw_slide_content);
        // Disabling the view stops only the pull gesture; loadBrands still drives the spinner
        // through setRefreshing.
        swipeRefresh.setEnabled(false);
        // This FeedAdapter over an empty list stays in place only until load(false) installs the
        // brand adapter.
        mLvCapsule.setAdapter(mAdapterCapsule);
        View footer = getActivity().getLayoutInflater().inflate( R.layout.feed_footer_list_view, null );
        // The footer from feed_footer_list_view sits below the brand rows.
        mLvCapsule.addFooterView(footer);
        load(false);
        return view;
    }
    @Override
    public void onComplete(FragmentSection f) {

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception from dispose is printed and the reference is still cleared, so later
        // results skip the helper.
        if (mHelper != null) try {
            mHelper.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHelper = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ActivityBalance : onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (mHelper != null) try {
            // Results the helper does not claim go to super. With no helper the method only logs,
            // and a MyIllegalStateException is printed.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        } catch (MyIllegalStateException e) {
            e.printStackTrace();
        }
    }
}
