/*
 * Shows the chat list as a slide: it fetches chats from the API, turns each one into a
 * ProfileItem, and highlights rows that have unread messages. The item's age field carries the
 * unread count, which sets the row background and is zeroed locally when a row is opened. The list
 * is rebuilt with a fresh adapter when the view is created, when the slide is shown again after
 * being hidden, and when a chat screen started from a row returns. A menu button opens search.
 */
package com.ixvivex.Memster;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemArrayAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.OtherActivity.ActivityChat;
import com.ixvivex.OtherActivity.ActivitySearch;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentSlide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragmentSlideChat extends FragmentSlide {

    private SwipeRefreshMemster mSwChat;
    private ListViewLoader mLvChat;
    private ApiClient mApiClient;

    /**
     * Request code for the chat screen; any result under it reloads the list.
     */
    private final int REQUEST_CHAT = 101;

    public static FragmentSlideChat newInstance() {
        FragmentSlideChat frg = new FragmentSlideChat();
        // The arguments carry the title and content layouts and a white background, which the
        // parent slide class reads.
        frg.setArguments(getBundle(new SlideParcelable(R.layout.fragment_title_null, R.layout.fragment_slide_content_listview_without_fab, android.R.color.white)));
        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mApiClient = ApiClient.getInstance();
        mLvChat = view.findViewById(R.id.lv_slide_content);
        mSwChat = view.findViewById(R.id.sw_slide_content);
        // An empty header row takes position 0, which is why the click handler reads position-1.
        mLvChat.addHeaderView(new View(getActivity()));
        // Pull-to-refresh is off, so the spinner is driven only by setRefreshing during loads.
        mSwChat.setEnabled(false);

        loadChatList();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chat, menu);
        // The menu item's action view handles its own clicks, so the listener is attached here
        // rather than through onOptionsItemSelected.
        menu.findItem(R.id.btn_new).getActionView().setOnClickListener(new ClickNew());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Skips the reload before the view exists, when the list views are not yet set.
        if (getView() != null) {
            if (!hidden) {
                loadChatList();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored, so even a cancelled chat screen triggers a reload.
        switch (requestCode) {
            case REQUEST_CHAT:
                loadChatList();
                break;
        }
    }

    /**
     * Each call drops the previous rows: it resets the loader, builds a new list and adapter, and
     * shows the spinner until the response arrives.
     */
    public void loadChatList() {
        mLvChat.reset();
        mSwChat.setRefreshing(true);

        final List<ProfileItem> list = new ArrayList<>();
        final ImageItemArrayAdapter adapter = new ImageItemArrayAdapter(getActivity(), R.layout.item_friend_chat, list);

        adapter.getAdapter().setFitAndCrop(true);
        adapter.getAdapter().setImgViewId(R.id.img_friend_photo);
        adapter.getAdapter().setTxtViewId(R.id.txt_friend_text, true);
        adapter.getAdapter().setTxtViewNotes(R.id.txt_friend_notes);
        adapter.getAdapter().setTxtViewFullNameId(R.id.txt_friend_fullname);
        adapter.getAdapter().setShowType(ImageItemAdapter.ImageShowType.SMALL);
        // Rows with an unread count of 0 get background 0, and all others get the unread colour.
        adapter.getAdapter().setBackgroundId(R.id.lout_color, new ImageItemAdapter.OnChangeBackgroundColor() {
            @Override
            public int onChangeColor(ImageItem item) {
                return ((ProfileItem) item).getAge() == 0 ? 0 : ContextCompat.getColor(getActivity(), R.color.chat_not_read);
            }
        });

        // curPage is not sent, so each load asks for the full list with an empty body.
        mLvChat.setOnLoadNextListener(new ListViewLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(int curPage) {
                mApiClient.apiSend(
                        mApiClient.getUrlWithUserSession(getActivity(), "chats.list/"),
                        new ApiClient.MapJSON(),
                        new ApiResult.ApiResultListener() {
                            @Override
                            public void onResult(ApiResult result) {
                                // The finally block turns the spinner off on every path, including
                                // the early return on an API error.
                                try {
                                    if (result.isError()) {
                                        return;
                                    }
                                    try {
                                        result.getValueFromArray(result.getJSONResult().getJSONArray("chats"),
                                                new ApiResult.ApiJsonArrayListener() {
                                                    @Override
                                                    public void onGetValue(JSONObject obj) {
                                                        try {
                                                            // The item is added before its fields are read, so a
                                                            // chat whose fields fail to parse still appears,
                                                            // partly filled.
                                                            ProfileItem item = new ProfileItem();
                                                            list.add(item);

                                                            ApiLoader.loadProfileMinInfo(item, result, obj.getJSONObject("USER"));

                                                            // CNT is stored in age and serves as the unread
                                                            // count.
                                                            item.setAge(obj.getInt("CNT"));
                                                            // MESSAGE is optional; when present, its creation
                                                            // time in short format fills the notes line and its
                                                            // text fills the body.
                                                            if(obj.has("MESSAGE")){
                                                                JSONObject mes = obj.getJSONObject("MESSAGE");
                                                                FeedItem.FeedCalendar cal = new FeedItem.FeedCalendar();
                                                                cal.setDateTime(mes.getString("DATE_CREATE"));
                                                                item.setNotes(cal.getDateTime(FeedItem.FeedCalendar.FORMAT_SHORT));
                                                                item.setText(mes.getString("MESSAGE"));
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Runs even if reading the array threw, so rows added before
                                    // the error are still shown.
                                    adapter.notifyDataSetChanged();
                                } finally {
                                    mSwChat.setRefreshing(false);
                                }

                            }
                        });
            }
        });

        mLvChat.setAdapter(adapter);
        mLvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by the header row, so position 1 is the first chat.
                ProfileItem item = (ProfileItem) adapter.getItem(position-1);
                Intent intent = new Intent(getActivity(), ActivityChat.class);
                intent.putExtra(ActivityChat.PUT_EXTRA_PROFILE, item);
                startActivityForResult(intent, REQUEST_CHAT);
                // Clears the unread count locally right after opening the chat, so the highlight
                // goes away before the reload.
                item.setAge(0);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Search is started without a request code, so returning from it does not reload the list
     * through onActivityResult.
     */
    private class ClickNew implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ServiceMethods.pressVibration(getActivity());
            startActivity(new Intent(getActivity(), ActivitySearch.class));
        }
    }
}
