/*
 * Shows geo-tagged posts as markers on a Google Map and opens a sliding panel with a post's
 * details when one is tapped. It runs in two modes: with no FeedItem it lists every post near the
 * user, filtered by the activity spinner, and with a FeedItem it shows only that post or the
 * points of that stock or brand. Startup runs in a fixed order: onCreateView builds views and the
 * location client, onMapReady checks the location permission and connects, and onConnected starts
 * location updates and then loads markers. A tap sends the marker's snippet id to a geo.info
 * request, fills a FeedItem, and swaps new header and content fragments into the panel; opening a
 * capsule from the header fetches the full post and starts its content screen.
 */
package com.ixvivex.Memster;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.Capsule.ActivityCapsule;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.Recipient;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentSlide;
import com.ixvivex.ui.DiscountInfoDialogFragment;
import com.ixvivex.ui.MapPanelContentFragment;
import com.ixvivex.ui.MapPanelHeaderFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map callback, the location client's connection callback and the location listener,
 * so all map, connection and fix events arrive on this one object.
 */
public class FragmentSlideMap extends FragmentSlide implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener {
    private ApiClient mApiClient;

    /**
     * Stays null until onMapReady; loadCapsules and loadStocks check it before clearing, but
     * addMarker, setLocation and the click handlers assume it is set.
     */
    private GoogleMap mMap;
    FloatingActionButton fabLocation, fabCapsule, fabDiscountInfo;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix, seeded by startLocationUpdates and replaced by onLocationChanged; it may stay
     * null if no fix is known, and getLatLng then falls back to (1, 1).
     */
    private Location mLastLocation;

    private LocationRequest mLocationRequest;
    private RadioGroup mRdgCapsule;
    /**
     * Marker whose panel is open; its icon is switched to the active variant, and the next tap
     * resets it using mPrivacy.
     */
    private Marker mMarker;
    private SlidingUpPanelLayout mSlidingLayout;
    private ScrollView mScrollableView;
    private View mView;
    /**
     * Flags taken from the last geo.info response; mPrivacy also picks the icon used to reset
     * mMarker when another marker is tapped.
     */
    private boolean mPointSystem, mPrivacy;
    private Spinner mSpinner;

    public FragmentSlideMap() {
    }

    /**
     * Maps the spinner position to the TYPE value of the list request: 1 gives "public", 2 gives
     * "private", and 0, any other position or a missing spinner gives "all".
     */
    private String getType() {
        String type = "all";
        if (mSpinner != null) {
            if (mSpinner.getSelectedItemPosition() == 1)
                type = "public";
            if (mSpinner.getSelectedItemPosition() == 2)
                type = "private";
        }
        return type;
    }

    /**
     * Picks one of four pin drawables: privacy selects private or public, active selects the
     * normal or the "off" variant.
     */
    private BitmapDescriptor getIcon(boolean privacy, boolean active) {
        return BitmapDescriptorFactory.fromResource(active ? (privacy ? R.drawable.ic_map_pin_private : R.drawable.ic_map_pin_public) : (privacy ? R.drawable.ic_map_pin_private_off : R.drawable.ic_map_pin_public_off));
    }

    /**
     * New markers always start with the inactive icon; the snippet holds the id that a later tap
     * sends as POST_ID.
     */
    private Marker addMarker(LatLng latLng, String post_id, boolean privacy) {
        return mMap.addMarker(new MarkerOptions().position(latLng).snippet(post_id).icon(getIcon(privacy, false)));
    }

    /**
     * With no fix yet this returns (1, 1), so requests and camera moves still get a coordinate
     * pair instead of failing on null.
     */
    private LatLng getLatLng() {
        LatLng latLng = new LatLng(1, 1);

        if (mLastLocation != null)
            latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

        return latLng;
    }

    /**
     * Clears every marker and the selection, then asks post/geo.list for points around the user
     * and adds one marker per returned point.
     */
    public void loadCapsules(String type) {
        if (mMap != null) {
            mMap.clear();
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }

        LatLng latLng = getLatLng();

        // Coordinates are sent as strings by concatenating with an empty string, for example 55.75
        // becomes "55.75"; DISTANCE and TYPE are passed as given.
        mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "post/geo.list/"), new ApiClient.MapJSON().putMapJSON("LATITUDE", latLng.latitude + "").putMapJSON("LONGITUDE", latLng.longitude + "").putMapJSON("DISTANCE", "1000000").putMapJSON("TYPE", type), new ApiResult.ApiResultListener() {
            @Override
            public void onResult(final ApiResult result) {
                // On an error result nothing is drawn, so the map stays empty after the clear
                // above.
                if (!result.isError()) {
                    try {
                        result.getValueFromArray(result.getJSONResult().getJSONArray("points"), new ApiResult.ApiJsonArrayListener() {
                            @Override
                            public void onGetValue(JSONObject obj) {
                                // PUBLIC equal to "N" marks the point as private; any other value,
                                // including "Y", gives the public icon.
                                addMarker(new LatLng(result.getDouble(obj, "GEO_LATITUDE"), result.getDouble(obj, "GEO_LONGITUDE")), result.getString(obj, "POST_ID"), result.getString(obj, "PUBLIC").equals("N"));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    /**
     * Null means browse mode; when set, the map is limited to this item, its stock or its brand,
     * and the capsule radio group is hidden.
     */
    private FeedItem mFeedItem;

    /**
     * Same clearing and listing as loadCapsules but always with TYPE "all", filtered by brand when
     * the item has a brand id and by stock id otherwise.
     */
    public void loadStocks() {
        if (mMap != null) {
            mMap.clear();
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }

        LatLng latLng = getLatLng();
        // The brand branch hides the discount button that onConnected has just shown, so the
        // discount dialog is reachable only for stocks without a brand id.
        if (mFeedItem.hasBrandId()) {
            fabDiscountInfo.setVisibility(View.GONE);
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "post/geo.list/"), new ApiClient.MapJSON()
                    .putMapJSON("REL_USER_ID", mFeedItem.getBrandId())
                    .putMapJSON("LATITUDE", latLng.latitude + "")
                    .putMapJSON("LONGITUDE", latLng.longitude + "")
                    .putMapJSON("DISTANCE", "1000000")
                    .putMapJSON("TYPE", "all"),
                    new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(final ApiResult result) {
                            if (!result.isError()) {
                                try {
                                    result.getValueFromArray(result.getJSONResult()
                                                    .getJSONArray("points"),
                                            new ApiResult.ApiJsonArrayListener() {
                                                @Override
                                                public void onGetValue(JSONObject obj) {
                                                    // Unlike loadCapsules, the snippet here comes from
                                                    // the point's ID field, and that value is later sent
                                                    // as POST_ID when the marker is tapped.
                                                    addMarker(new LatLng(result.getDouble(obj, "GEO_LATITUDE"), result.getDouble(obj, "GEO_LONGITUDE")), result.getString(obj, "ID"), result.getString(obj, "PUBLIC").equals("N"));
                                                }
                                            });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else { // it's stock
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "post/geo.list/"), new ApiClient.MapJSON().putMapJSON("STOCK_ID", mFeedItem.getStockId()).putMapJSON("LATITUDE", latLng.latitude + "").putMapJSON("LONGITUDE", latLng.longitude + "").putMapJSON("DISTANCE", "1000000").putMapJSON("TYPE", "all"), new ApiResult.ApiResultListener() {
                @Override
                public void onResult(final ApiResult result) {
                    if (!result.isError()) {
                        try {
                            result.getValueFromArray(result.getJSONResult().getJSONArray("points"), new ApiResult.ApiJsonArrayListener() {
                                @Override
                                public void onGetValue(JSONObject obj) {
                                    addMarker(new LatLng(result.getDouble(obj, "GEO_LATITUDE"), result.getDouble(obj, "GEO_LONGITUDE")), result.getString(obj, "ID"), result.getString(obj, "PUBLIC").equals("N"));
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        }
    }

    private static String TAG = "myTag";

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to this
     * permission request.
     */
    private final int PERMISSIONS_REQUEST_FINE_LOCATION = 200;

    /**
     * Needs mMap to be ready; if permission is missing it only asks for it, and the grant callback
     * calls this method again to take the else branch.
     */
    private void setLocation() {
        // Below Android M the permission is granted at install time, so the runtime check runs
        // only on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_FINE_LOCATION);
        } else {
            mMap.setMyLocationEnabled(true);

            // Connecting triggers onConnected, which starts location updates and loads the
            // markers, so no markers are drawn before this point.
            mGoogleApiClient.connect();
        }
    }

    /**
     * Passing false would remove the listener; the error path and OpenCapsule pass true to install
     * a fresh MapMarkerClick.
     */
    private void enableMarkerClick(boolean enable) {
        mMap.setOnMarkerClickListener(enable ? new MapMarkerClick() : null);
    }

    private class AddNewClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ServiceMethods.pressVibration(getActivity());
            // The last argument is true only when the privacy radio button is checked, so the new
            // capsule is created as private from that choice.
            ServiceMethods.startActivityAddCapsule(getActivity(), 1, "", 0, mRdgCapsule.getCheckedRadioButtonId() == R.id.rdb_map_capsule_privacy);
        }
    }

    /**
     * Keeps the item in a field instead of the arguments bundle; the bundle carries only the title
     * and content layouts and background color for the base slide.
     */
    public static FragmentSlideMap newInstance(FeedItem feedItem) {
        FragmentSlideMap frg = new FragmentSlideMap();
        frg.mFeedItem = feedItem;

        frg.setArguments(getBundle(new SlideParcelable(R.layout.fragment_slide_title_map, R.layout.fragment_slide_content_map, android.R.color.white)));

        return frg;
    }

    /**
     * Tells the caller whether the item passed to newInstance is opened; it starts from isOpened
     * and is set to true when OpenCapsule opens that same post.
     */
    public boolean isFeedOpenCapsule() {
        return mFeedOpenCapsule;
    }

    private boolean mFeedOpenCapsule;

    /**
     * Wires the views, finds the map, builds the location client and prepares the first header
     * fragment; the client connects later in setLocation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // First looks in the activity's fragment manager; the lookup below falls back to this
        // fragment's children.
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.frg_map);

        mView = v;

        mSlidingLayout = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);

        mScrollableView = (ScrollView) v.findViewById(R.id.map_panel_scrollable_view);

        mSlidingLayout.setScrollableView(mScrollableView);

        fabLocation = (FloatingActionButton) v.findViewById(R.id.my_location_fab);
        fabCapsule = (FloatingActionButton) v.findViewById(R.id.add_capsule_fab);
        fabDiscountInfo = (FloatingActionButton) v.findViewById(R.id.fab_discount_info);
        fabLocation.setOnClickListener(new FabClickListener());
        fabCapsule.setOnClickListener(new FabClickListener());
        fabDiscountInfo.setOnClickListener(new FabClickListener());
        // The spinner belongs to the activity, not this view, so it may be absent; each selection
        // reloads capsules with the new type.
        mSpinner = (Spinner) getActivity().findViewById(R.id.main_snipper);
        if (mSpinner != null) {
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    loadCapsules(getType());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // the map fragment may be nested in this fragment instead of the activity
        if (mapFragment == null)
            mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.frg_map);

        // Map setup continues asynchronously in onMapReady.
        mapFragment.getMapAsync(this);
        mRdgCapsule = (RadioGroup) v.findViewById(R.id.rdg_map_capsule);
        mApiClient = ApiClient.getInstance();
        // The radio listener is only set in onStart, so this initial check does not trigger a
        // load.
        mRdgCapsule.check(R.id.rdb_map_capsule_all);

        v.findViewById(R.id.btn_new).setOnClickListener(new AddNewClick());
        mPanelHeaderFragment = new MapPanelHeaderFragment();

        mPanelHeaderFragment.setOnCapsuleOpen(new OpenCapsule());

        // Only connection callbacks are registered here; connection starts in setLocation once the
        // map is ready and permission is granted.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();

        // With an item the radio filter is hidden because the map shows only that item's points.
        if (mFeedItem != null) {
            mRdgCapsule.setVisibility(View.GONE);
            mFeedOpenCapsule = mFeedItem.isOpened();
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the map menu items, not whatever other screens inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_maps, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles taps on markers: it sends the snippet id to post/geo.info, builds the FeedItem and
     * shows it in the sliding panel.
     */
    private class MapMarkerClick implements GoogleMap.OnMarkerClickListener {

        /**
         * Recipients read from the last response; replaced with a new list each time a response
         * arrives.
         */
        List<Recipient> mRecipients;

        private MapMarkerClick() {
            mRecipients = new ArrayList<>();
        }

        /**
         * Returns false at once, so the map still runs its default tap handling while the request
         * runs.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);

            LatLng latLng = getLatLng();

            marker.getPosition();

            // Resets the earlier selection using mPrivacy, which still holds the earlier marker's
            // privacy because it is overwritten only when the new response arrives.
            if (mMarker != null)
                mMarker.setIcon(getIcon(mPrivacy, false));

            ServiceMethods.pressVibration(getActivity());
            Log.e(TAG, marker.getSnippet());
            // The user's position goes with the request, falling back to (1, 1) through getLatLng
            // when there is no fix.
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "post/geo.info/"), new ApiClient.MapJSON().putMapJSON("POST_ID", marker.getSnippet()).putMapJSON("LATITUDE", latLng.latitude + "").putMapJSON("LONGITUDE", latLng.longitude + ""), new ApiResult.ApiResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    // A failed request installs a fresh click listener and leaves the panel and
                    // icons unchanged.
                    if (result.isError()) {
                        enableMarkerClick(true);
                    } else {
                        try {
                            // In item mode the fragment's own mFeedItem is filled in place, so the
                            // panel and the caller's item share these values; in browse mode a new
                            // item is used.
                            FeedItem feedItem = getFinalFeedItem(new FeedItem());

                            ApiLoader.loadProfileMinInfo(feedItem.getUserAuthor(), result, result.getJSONResult().getJSONObject("USER"));
                            ApiLoader.loadHint(feedItem.getHint(), result, result.getJSONResult().getJSONObject("HINT"));

                            feedItem.setPostId(marker.getSnippet());
                            feedItem.setGeoPlace(result.getString("GEO_NAME"));
                            feedItem.setGeoAddress(result.getString("GEO_ADDRESS"));
                            ServiceMethods.getCategory(feedItem, result);

                            feedItem.setCreateDate(ServiceMethods.formatDateFull(result.getString("DATE_CREATE")));
                            feedItem.setLatLng(new LatLng(result.getDouble("GEO_LATITUDE"), result.getDouble("GEO_LONGITUDE")));
                            feedItem.getActivateDate().setDateTime(result.getString("DATE_ACTIVATED"));

                            feedItem.setShortLink(result.getString("SHORT_LINK"));
                            // When a RECIPIENTS array is present the price is PRICE_OPEN,
                            // otherwise PRICE_VIEW.
                            if (result.getJSONResult().has("RECIPIENTS"))
                                feedItem.setPostPoint(result.getString("PRICE_OPEN"));
                            else
                                feedItem.setPostPoint(result.getString("PRICE_VIEW"));

                            // Y/N flags: PUBLIC "N" means private and ACTIVE_POINTS_SYSTEM "Y"
                            // turns points on; any other value counts as false.
                            mPrivacy = result.getString("PUBLIC").equals("N");
                            mPointSystem = result.getString("ACTIVE_POINTS_SYSTEM").equals("Y");
                            boolean isSelf = feedItem.getUserAuthor().getUserID().equals(mApiClient.getUserId());
                            feedItem.setSelf(isSelf);
                            // Reset before reading so recipients from an earlier tap never carry
                            // over; with no RECIPIENTS key the item gets an empty list.
                            mRecipients = new ArrayList<>();
                            if (result.getJSONResult().has("RECIPIENTS"))
                                checkIfCurrentUserIsRecipientOfThisFeedItemAndReadRecipients(result, feedItem);
                            feedItem.setRecipients(mRecipients);

                            mPanelHeaderFragment = null; // to ensure recreation of fragment and resets its state
                            mPanelHeaderFragment = new MapPanelHeaderFragment();
                            mPanelHeaderFragment.setOnCapsuleOpen(new OpenCapsule());

                            Location meta = new Location("DialogOpenCapsuleMap");
                            meta.setLatitude(marker.getPosition().latitude);
                            meta.setLongitude(marker.getPosition().longitude);

                            // The cast applies before the subtraction, so 160.7 m gives 160 - 60 =
                            // 100, and 45.2 m gives -15; with no fix the value is 0.
                            int meters = mLastLocation != null ? (int) mLastLocation.distanceTo(meta) - 60 : 0;

                            mPanelHeaderFragment.init(feedItem, mPrivacy, mPointSystem, result.getString("CHECK_DATE").equals("Y"), result.getString("CHECK_RADIUS").equals("Y"), mLastLocation != null, result.getString("NOTIFICATION_OF_OPENING").equals("Y"), meters);

                            mPanelContentFragment = new MapPanelContentFragment();

                            mPanelContentFragment.init(feedItem, mPrivacy, mPointSystem, result.getString("CHECK_DATE").equals("Y"), result.getString("CHECK_RADIUS").equals("Y"), mLastLocation != null, result.getString("NOTIFICATION_OF_OPENING").equals("Y"), getLatLng(), marker);

                            // If a panel is showing it is hidden first and the new one is shown
                            // 500 ms later; onCancel is called on the newly built header fragment.
                            if (mSlidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                                destroySlidingPanel();
                                mPanelHeaderFragment.onCancel();

                                // The delayed swap runs only while mHandlerStatus is true, so a
                                // callback that fires after onStop does not replace fragments.
                                mPanelHandler = new Handler();
                                mPanelHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mHandlerStatus) {
                                            initSlidingPanel(mPanelHeaderFragment, mPanelContentFragment);
                                        }
                                    }
                                }, 500);
                            } else {
                                initSlidingPanel(mPanelHeaderFragment, mPanelContentFragment);
                            }

                            // Reached only when every parse step above succeeded; on an exception
                            // the panel is not updated and the marker keeps its old icon.
                            marker.setIcon(getIcon(mPrivacy, true));

                            mMarker = marker;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Fills mRecipients from the RECIPIENTS array and sets two flags on the item:
                // whether the current user is a recipient and whether anyone has opened it.
                private void checkIfCurrentUserIsRecipientOfThisFeedItemAndReadRecipients(
                        ApiResult result, final FeedItem feedItem) throws JSONException {
                    result.getValueFromArray(result.getJSONResult().getJSONArray("RECIPIENTS"),
                            new ApiResult.ApiJsonArrayListener() {
                                @Override
                                public void onGetValue(JSONObject obj) {
                                    Recipient recipient = new Recipient();
                                    try {
                                        // OPENED equal to "Y" counts as opened; any other value
                                        // counts as not opened.
                                        boolean didOpenCapsule = obj.getString("OPENED").equals("Y");
                                        recipient.setDidOpenCapsule(didOpenCapsule);
                                        JSONObject user = obj.getJSONObject("USER");
                                        String currentUserId = ApiClient.getInstance().getUserId();
                                        String recipientUserId = result.getString(user, "ID");
                                        recipient.setId(recipientUserId);
                                        String recipientUserName = result.getString(user, "FULL_NAME");
                                        recipient.setName(recipientUserName);
                                        // The ids are compared as strings, so the current user is
                                        // marked a recipient only on an exact match.
                                        if (currentUserId.equals(recipientUserId)) {
                                            feedItem.setCurrentUserIsRecipientOfThisItem(true);

                                        }
                                        if (recipient.didOpenCapsule()) {
                                            feedItem.setIsOpenedByAnyBody(true);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Added even when parsing threw, so a bad entry still appears
                                    // as a partly filled Recipient.
                                    mRecipients.add(recipient);
                                }
                            });
                }

                // Returns mFeedItem when set, otherwise the supplied fresh item.
                FeedItem getFinalFeedItem(FeedItem feedItem) {
                    return mFeedItem != null ? mFeedItem : feedItem;
                }
            });

            return false;

        }
    }


    /**
     * Runs when the header fragment asks to open the shown capsule: it closes the panel and, if
     * allowed, fetches the full post and opens its content screen.
     */
    private class OpenCapsule implements MapPanelHeaderFragment.OnCapsuleOpen {

        @Override
        public void onOpen(final FeedItem feedItem, boolean check) {
            // The panel closes and clicks are re-armed before the checks, so a refused or
            // impossible open still leaves the map usable.
            enableMarkerClick(true);
            destroySlidingPanel();

            // Without a fix or with check false nothing is requested; the location is needed
            // because post.get is sent with the user's coordinates.
            if (mLastLocation == null || !check)
                return;

            mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "post.get/"),
                    new ApiClient.MapJSON()
                            .putMapJSON("POST_ID", feedItem.getPostId())
                            .putMapJSON("LATITUDE", mLastLocation.getLatitude() + "")
                            .putMapJSON("LONGITUDE", mLastLocation.getLongitude() + ""),
                    new ApiResult.ApiResultListener() {

                        @Override
                        public void onResult(ApiResult result) {
                            // Continues only when showErrorToast returns false; otherwise no
                            // content screen is started and the marker stays.
                            if (!result.showErrorToast(getActivity())) {
                                try {
                                    ApiLoader.loadPost(getActivity(), feedItem, result, result.getJSONResult().getJSONObject("POST"));
                                    feedItem.setMayShare(true);
                                    feedItem.setFeedId(FeedItem.FEED_ID_POST_GEO_SET);

                                    startActivity(ServiceMethods.getIntentFeedContent(getActivity(), feedItem));
                                    // Only the item this fragment was created with updates
                                    // mFeedOpenCapsule; posts opened in browse mode leave it
                                    // unchanged.
                                    if (mFeedItem != null && feedItem.getPostId().equals(mFeedItem.getPostId()))
                                        mFeedOpenCapsule = true;
                                    // The opened post's marker is taken off the map and the
                                    // selection cleared.
                                    mMarker.remove();
                                    mMarker = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });

        }
    }


    /**
     * Handles the answer to the location request from setLocation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Calls setLocation again only for this request code with exactly one permission that was
        // granted; any other result, including a denial, shows the explanation dialog.
        if (requestCode == PERMISSIONS_REQUEST_FINE_LOCATION &&
                permissions.length == 1 &&
                permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setLocation();
        } else {
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.permission_location)).setPositiveButton("Ok", null).show();
        }
    }

    /**
     * Stores the map, sets UI options and click handling, then starts the location flow, which in
     * turn loads the markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // setPadding takes pixels, so 280 px at the top shifts map controls and camera centering
        // below that area.
        mMap.setPadding(0, 280, 0, 0);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Tapping empty map space closes an open panel; tapping a marker goes to MapMarkerClick
        // instead.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mSlidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                    destroySlidingPanel();
                }
            }
        });
        enableMarkerClick(true);
        setLocation();
    }


    /**
     * The radio listener is set here, after onCreateView's initial check, so only user changes
     * reload capsules.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Any radio change reloads with getType, which reads the spinner, so the checked button
        // itself is not sent as a filter.
        mRdgCapsule.setOnCheckedChangeListener(new CapsuleCheckedChange());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Updates are removed before disconnecting, because removal needs the connected client.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        // Disconnect runs whether or not the client was connected.
        mGoogleApiClient.disconnect();
    }

    private MapPanelHeaderFragment mPanelHeaderFragment;
    private MapPanelContentFragment mPanelContentFragment;

    /**
     * Posts the delayed panel swap after hiding a visible panel.
     */
    private Handler mPanelHandler;
    /**
     * True between onResume and onStop; the delayed panel swap checks it before touching
     * fragments.
     */
    private boolean mHandlerStatus = false;

    /**
     * Shows the panel in the collapsed state and swaps the header and content fragments into their
     * frames.
     */
    private void initSlidingPanel(Fragment fragment, Fragment contentFragment) {
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        ServiceMethods.changeFragment(getActivity(), R.id.sliding_up_panel_header_content_lout_frame, fragment);
        ServiceMethods.changeFragment(getActivity(), R.id.sliding_up_panel_main_content_lout_frame, contentFragment);
    }

    private void destroySlidingPanel() {
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    private void createSlidingPanel() {
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    /**
     * Needs a connected client; requests high-accuracy fixes about every 10 seconds to this
     * listener, then seeds mLastLocation from the last known fix, which can be null.
     */
    private void startLocationUpdates() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10000);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * First connection after setLocation; it starts updates, draws the markers for the current
     * mode and moves the camera.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();

        LatLng latLng = null;

        // With an item, the camera defaults to the item's own location.
        if (mFeedItem != null) {
            latLng = mFeedItem.getLatLng();

            // A stock shows the discount button, loads all its points and centres on the user when
            // a fix exists; otherwise the item's location is kept.
            if (mFeedItem.isStock()) {
                fabDiscountInfo.setVisibility(View.VISIBLE);
                loadStocks();
                if (mLastLocation != null)
                    latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            } else {
                if (mFeedItem.getPostPoint() != null) {
                    // The marker snippet becomes the POST_ID of the info request, so it carries
                    // getPostId, whether or not a price (getPostPoint) is set. Feed id 201
                    // selects the private icon.
                    new MapMarkerClick().onMarkerClick(addMarker(mFeedItem.getLatLng(), mFeedItem.getPostId(), mFeedItem.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET));
                } else {
                    // Both branches add the item's single marker and tap it in code, so the panel
                    // opens without a user tap.
                    new MapMarkerClick().onMarkerClick(addMarker(mFeedItem.getLatLng(), mFeedItem.getPostId(), mFeedItem.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET));
                }
            }
        } else {
            // Browse mode lists capsules of the spinner's type and centres on the user; with no
            // fix latLng stays null and the camera does not move.
            loadCapsules(getType());
            if (mLastLocation != null)
                latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }

        // Zoom 17 is a street-level view in the Maps camera scale.
        if (latLng != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                    17));
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Stops updates when the fragment is hidden and restarts them when shown; both branches act
     * only if the client is already connected.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding turns off the my-location layer and stops fixes.
        if (hidden) {

            if (mGoogleApiClient.isConnected()) {
                mMap.setMyLocationEnabled(false);
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

            }
        } else {
            // Showing again restarts updates, which also refreshes mLastLocation.
            if (mGoogleApiClient.isConnected()) {
                mMap.setMyLocationEnabled(false);
                startLocationUpdates();
            }
        }
    }

    /**
     * Marks delayed panel work as allowed and shows the activity spinner before restarting
     * updates.
     */
    @Override
    public void onResume() {
        super.onResume();
        mHandlerStatus = true;
        Spinner spinner = (Spinner) getActivity().findViewById(R.id.main_snipper);
        if (spinner != null)
            spinner.setVisibility(View.VISIBLE);

        // When this global flag is set, updates restart even if the fragment is hidden; otherwise
        // only a visible fragment restarts them.
        if (Constants.fragmentMapIsPrevToActivityCapsule) {
            onHiddenChanged(false);
        } else {
            if (!isHidden())
                onHiddenChanged(false);
        }
    }

    /**
     * Updates always stop on pause through the same path as hiding.
     */
    @Override
    public void onPause() {
        super.onPause();
        onHiddenChanged(true);
    }

    /**
     * Clearing the flag cancels any pending delayed panel swap when it fires.
     */
    @Override
    public void onStop() {
        super.onStop();
        mHandlerStatus = false;
    }

    /**
     * Stores each fix and passes it to the current header fragment, which is created in
     * onCreateView so it is set before fixes arrive.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        mPanelHeaderFragment.onLocationChanged(mLastLocation);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reloads capsules whenever the radio selection changes.
     */
    public class CapsuleCheckedChange implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            loadCapsules(getType());
        }
    }

    /**
     * One listener serves the three buttons, choosing the action by view id.
     */
    public class FabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.my_location_fab:
                    getMyLocation();
                    break;
                case R.id.add_capsule_fab:
                    // The result code 100 is passed with the request; no result handling is
                    // defined here.
                    startActivityForResult(new Intent(getActivity(), ActivityCapsule.class), 100);
                    break;
                case R.id.fab_discount_info:
                    showDiscountInfoDialog();
                    break;
            }
        }
    }

    /**
     * Animates to the user's fix, or to (1, 1) with none, keeping the current zoom.
     */
    private void getMyLocation() {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(getLatLng());
        mMap.animateCamera(cameraUpdate);
    }

    private void getDirections() {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + getLatLng().latitude + ","
                        + getLatLng().longitude + "&daddr=" + mMarker.getPosition().latitude
                        + "," + mMarker.getPosition().longitude));
        startActivity(intent);
    }

    /**
     * Reads the initiator's name, text and image from mFeedItem; the button that calls it is shown
     * only in stock mode.
     */
    private void showDiscountInfoDialog() {
        FragmentManager fm = getFragmentManager();
        DiscountInfoDialogFragment discountInfoDialogFragment = DiscountInfoDialogFragment.newInstance(
                mFeedItem.getUserInitiator().getFullName(),
                mFeedItem.getText().toString(),
                mFeedItem.getImageUrl());
        discountInfoDialogFragment.show(fm, "fragment_discount_info");
    }
}
