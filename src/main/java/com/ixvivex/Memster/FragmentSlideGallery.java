/*
 * Shows a user's gallery in a three-column paged grid, with images, videos or gifts chosen by the
 * activity's gallery TabLayout. The first load goes through GalleryChange, which calls loadGift
 * for tab position 2 and loadGallery for any other position. Both methods empty the shared
 * mListMedia, reset the RecyclerLoader and install a load-next listener that requests one page per
 * call from profile/gallery.gifts/ or profile/gallery.files/. loadItem turns each response entry
 * into a GiftItem or ImageItem whose click opens the media activity for that post. onResume shows
 * the activity's tabs and onStop hides them when this fragment goes away.
 */
package com.ixvivex.Memster;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.ImageItem.GiftItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentSlide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragmentSlideGallery extends FragmentSlide {

    private OnFragmentInteractionListener mListener;
    public static final String PUT_EXTRA_USER_ID = "PUT_EXTRA_USER_ID";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ImageItemRecyclerAdapter mAdapterMedia;
    private ApiClient mApiClient;

    private String mUserID;

    private List<ImageItem> mListMedia;

    private SwipeRefreshMemster mSwGallery;
    private RecyclerLoader mRvMedia;
    private TabLayout tab;
    private View view;

    public FragmentSlideGallery() {
    }

    /**
     * Plain-argument factory that stores both strings but no slide bundle; onCreate reads param1
     * as the user id.
     */
    public static FragmentSlideGallery newInstance(String param1, String param2) {
        FragmentSlideGallery fragment = new FragmentSlideGallery();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Slide factory that builds the slide bundle (null title layout, gallery content layout, white
     * background) and adds userID under ARG_PARAM1 for onCreate.
     */
    public static FragmentSlideGallery newInstance(String userID) {
        FragmentSlideGallery frg = new FragmentSlideGallery();
        Bundle args = getBundle(new SlideParcelable(R.layout.fragment_title_null, R.layout.fragment_slide_gallery, android.R.color.white));
        args.putString(ARG_PARAM1, userID);
        frg.setArguments(args);
        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Sent as REL_USER_ID in every gallery and gift request.
            mUserID = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_slide_gallery, container, false);

        tab = (TabLayout) view.findViewById(R.id.tabs_gallery_fragment);

        mRvMedia = (RecyclerLoader) view.findViewById(R.id.rv_slide_content);
        mSwGallery = (SwipeRefreshMemster) view.findViewById(R.id.sw_slide_content);
        // Pull-to-refresh is off, so the widget only shows the spinner that loadGift and
        // loadGallery turn on.
        mSwGallery.setEnabled(false);
        mSwGallery.setProgressViewOffset(false, 0, 300);

        int pad = getResources().getDimensionPixelSize(R.dimen.slide_padding_gallery);
        mRvMedia.addItemDecoration(new DecoratorSpace(new Rect(0, 0, pad ,pad)));

        mListMedia = new ArrayList<>();

        mAdapterMedia = new ImageItemRecyclerAdapter(getActivity(), R.layout.item_galery, mListMedia);
        mAdapterMedia.getAdapter().setFitAndCrop(true);
        mAdapterMedia.getAdapter().setImgViewId(R.id.img_galery);
        mAdapterMedia.getAdapter().setImgBtnId(R.id.img_galery_play);
        mAdapterMedia.getAdapter().setPrgBarId(R.id.prg_bar, ContextCompat.getColor(getActivity(), R.color.purple));
        mAdapterMedia.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
        // Both the image and the play button run the item's own click, which loadItem sets to open
        // the media activity.
        mAdapterMedia.getAdapter().getMapClick().put(R.id.img_galery, new GalleryClick());
        mAdapterMedia.getAdapter().getMapClick().put(R.id.img_galery_play, new GalleryClick());

        // The loader asks for further pages through whichever listener loadGift or loadGallery
        // installed last.
        mRvMedia.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mRvMedia.setAdapter(mAdapterMedia);

        mApiClient=ApiClient.getInstance();

        // The first fetch follows whichever tab of the activity is selected.
        tab = (TabLayout) getActivity().findViewById(R.id.tabs_gallery_fragment);
        // GalleryChange ignores its arguments and reads only the tab's selected position, which is
        // why null and 0 are passed.
        new GalleryChange().onCheckedChanged(null, 0);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        TabLayout t = (TabLayout) getActivity().findViewById(R.id.tabs_gallery_fragment);
        if(t != null)
            t.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        TabLayout t = (TabLayout) getActivity().findViewById(R.id.tabs_gallery_fragment);
        // A new gallery (a tab switch) is resumed before this one stops and keeps the tabs shown.
        if (!(getFragmentManager().findFragmentById(getId()) instanceof FragmentSlideGallery))
            t.setVisibility(View.GONE);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * The load mode depends only on the tab position: position 2 means gifts, and any other
     * position means the image/video gallery.
     */
    private class GalleryChange implements RadioGroup.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(tab.getSelectedTabPosition() == 2){
                loadGift();
            } else {
                loadGallery();
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class GalleryClick implements ImageItem.OnItemClickListener{
        @Override
        public void onItemClick(ImageItem image) {
            image.click();
        }
    }

    /**
     * Fills item from obj and sets its click to open the media activity with a one-item list at
     * index 0 and obj's POST_ID; if POST_ID is missing, the exception is caught and printed at
     * click time.
     */
    private void loadItem(final ImageItem item, final ApiResult result, final JSONObject obj){
        ApiLoader.loadImage(item, result, obj);

        item.setOnItemClickListener(new ImageItem.OnItemClickListener() {
            @Override
            public void onItemClick(ImageItem image) {

                try {
                    List<ImageItem> list=new ArrayList<>();
                    list.add(image);
                    ServiceMethods.startActivityMedia(getActivity(), list, 0, true, obj.getString("POST_ID"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadGift(){
        // Both modes share mListMedia, so the items of the other mode are cleared and the loader
        // is reset before the new listener is installed; the spinner stays on until a response
        // arrives.
        mListMedia.clear();
        mAdapterMedia.notifyDataSetChanged();
        mRvMedia.reset();
        mSwGallery.setRefreshing(true);

        // Each call requests one page of the user's gifts; for example, curPage 2 sends PAGE "2"
        // with REL_USER_ID set to mUserID.
        mRvMedia.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(int curPage) {
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(),
                        "profile/gallery.gifts/"),
                        new ApiClient.MapJSON()
                                .putMapJSON("PAGE", curPage + "")
                                .putMapJSON("REL_USER_ID", mUserID),
                        new ApiResult.ApiResultListener() {
                            @Override
                            public void onResult(final ApiResult result) {
                                mSwGallery.setRefreshing(false);

                                // A response is applied only while tab 2 is still selected, so a
                                // late gift page is dropped after a switch to images or videos;
                                // the spinner is stopped in either case.
                                if(tab.getSelectedTabPosition() == 2 && !result.isError()) {

                                    try {
                                        // The page count is read through result.getInt, while the
                                        // entries come from the gifts array of getJSONResult.
                                        mRvMedia.setMaxPage(result.getInt("pages"));

                                        result.getValueFromArray(result.getJSONResult().getJSONArray("gifts"), new ApiResult.ApiJsonArrayListener() {
                                            @Override
                                            public void onGetValue(final JSONObject obj) {

                                                final GiftItem item = new GiftItem();
                                                loadItem(item, result, obj);
                                                mListMedia.add(item);
                                            }

                                        });

                                        mAdapterMedia.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }});
    }

    /**
     * Same reset as loadGift, but here the listener chooses TYPE from the tab on each page
     * request.
     */
    private void loadGallery(){
        mListMedia.clear();
        mAdapterMedia.notifyDataSetChanged();
        mRvMedia.reset();
        mSwGallery.setRefreshing(true);

        mRvMedia.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(int curPage) {

                String t = "all";

                // The tab is looked up in the activity again if the field is still null.
                if(tab == null)
                    tab = (TabLayout) getActivity().findViewById(R.id.tabs_gallery_fragment);

                // Tab 2 is loaded by loadGift. Any other position, including no selection, sends
                // nothing.
                switch (tab.getSelectedTabPosition()){
                    case 0: t = "image"; break;
                    case 1: t = "video"; break;
                    default: return;
                }

                // For example, tab 1 and curPage 3 send PAGE "3", TYPE "video" and REL_USER_ID set
                // to mUserID.
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(),
                                "profile/gallery.files/"),
                        new ApiClient.MapJSON()
                                .putMapJSON("PAGE", curPage + "")
                                .putMapJSON("TYPE", t)
                                .putMapJSON("REL_USER_ID", mUserID),
                        new ApiResult.ApiResultListener() {
                            @Override
                            public void onResult(final ApiResult result) {
                                mSwGallery.setRefreshing(false);

                                // The counterpart of loadGift's check: a gallery page is dropped
                                // if gifts are selected by the time it arrives.
                                if(tab.getSelectedTabPosition() != 2 && !result.isError()) {
                                    try {
                                        mRvMedia.setMaxPage(result.getInt("pages"));

                                        // Entries come from the media array and become plain
                                        // ImageItems, not GiftItems.
                                        result.getValueFromArray(result.getJSONResult().getJSONArray("media"), new ApiResult.ApiJsonArrayListener() {
                                            @Override
                                            public void onGetValue(final JSONObject obj){
                                                ImageItem item = new ImageItem();
                                                loadItem(item, result, obj);
                                                mListMedia.add(item);
                                            }
                                        });

                                        mAdapterMedia.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }});
    }
}
