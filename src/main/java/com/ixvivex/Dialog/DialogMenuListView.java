/*
 * Bottom-sheet menu. Callers fill it with addItem, optionally call addHeader, and then call show.
 * onCreateView builds a list adapter over the collected items and adds a non-selectable header
 * when a title or subtitle is set. Tapping a row runs that item's click action and dismisses the
 * sheet, and clear resets the title, subtitle and items for reuse.
 */
package com.ixvivex.Dialog;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.Adapter.ImageItemArrayAdapter;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

public class DialogMenuListView extends DialogBottom {

    /**
     * An empty string means that header line is absent; when both are empty there is no header at
     * all.
     */
    private String mTxtTitle = "";
    private String mTxtSubTitle = "";

    private List<ImageItem> mListMenu;
    private ListView mListView;
    private ImageItemArrayAdapter mAdapter;

    public DialogMenuListView() {
        mListMenu = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.dialog_list_menu, null);
        mListView = (ListView) res.findViewById(R.id.lv_fragment_menu);

        mAdapter = new ImageItemArrayAdapter(getActivity(), R.layout.item_menu,
                mListMenu);
        mAdapter.getAdapter().setTxtViewId(R.id.txt_item_menu);
        mAdapter.getAdapter().setImgViewId(R.id.img_item_menu);
        if(!mTxtTitle.equals("") || !mTxtSubTitle.equals("")) {
            View header = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_list_menu_header, null);
            TextView txtTitle = (TextView) header.findViewById(R.id.txt_item_menu_title);
            TextView txtSubtitle = (TextView) header.findViewById(R.id.txt_item_menu_subtitle);
            txtTitle.setText(mTxtTitle);
            txtSubtitle.setText(mTxtSubTitle);
            // Each text line is hidden when its string is empty, so a header can show just a title
            // or just a subtitle.
            txtTitle.setVisibility(mTxtTitle.equals("") ? View.GONE : View.VISIBLE);
            txtSubtitle.setVisibility(mTxtSubTitle.equals("") ? View.GONE : View.VISIBLE);
            // Passing false makes the header unclickable, so clicks land only on menu rows.
            mListView.addHeaderView(header, null, false);
        }
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ItemClickListener());
        return res;
    }

    public void addItem(ImageItem item) {
        mListMenu.add(item);
    }
/** Добавление хедера*/
    public void addHeader(String title, String subtitle) {
        mTxtTitle = title;
        mTxtSubTitle = subtitle;
    }

    public void show(FragmentManager manager) {
        super.show(manager, "MenuListView");
    }

    public void clear() {
        mTxtTitle = "";
        mTxtSubTitle = "";
        mListMenu.clear();
        // Setting the adapter again makes the list redraw its rows; before the first onCreateView,
        // mAdapter is null and only the data is reset.
        if(mAdapter != null)
            mListView.setAdapter(mAdapter);
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows count in position, so subtracting them maps the tap to an adapter index;
            // with a header, the first menu row is at position 1 and index 0.
            int ind = position - mListView.getHeaderViewsCount();
            mAdapter.getItem(ind).click();
            dismiss();
        }
    }
}
