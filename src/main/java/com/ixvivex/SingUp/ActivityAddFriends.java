/*
 * Runs the last sign-up step, where the user looks up friends through a search list and can import
 * phone contacts. Touching the search field shows the result list and turns the back icon and Next
 * text dark. The first back press hides the list again and restores the white styling, and only a
 * later one leaves the screen. Ready opens the tutorial as a fresh task.
 */
package com.ixvivex.SingUp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvivex.ApiLoader.ApiFriendListSearch;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityRequestMedia;
import com.ixvivex.OtherActivity.ActivityTutorial;
import com.ixvivex.R;

public class ActivityAddFriends extends ActivityRequestMedia {
    private Button mBtnNext;
    private ApiFriendListSearch mListFriend;
    private ImageView mImgBack, mImgContacts;

    /**
     * The view is captured so the callback can turn the tapped control white, and the contacts
     * icon switches to its "on" state once startReadContacts reports a read.
     */
    public void onClickCopyContacts(final View v) {
        startReadContacts(new OnReadContactListener() {
            @Override
            public void onRead() {
                v.setBackgroundColor(ContextCompat.getColor(ActivityAddFriends.this, android.R.color.white));
                mImgContacts.setImageDrawable(
                        ContextCompat.getDrawable(ActivityAddFriends.this, R.drawable.ic_contacts_on));
            }
        });
    }

    public void onClickReady(View v) {
        // CLEAR_TASK together with NEW_TASK drops every sign-up screen from the task, so back from
        // the tutorial cannot return here.
        startActivity(new Intent(this, ActivityTutorial.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void onClickBack(View v) {
        ServiceMethods.pressVibration(this);
        onBackPressed();
    }

    /**
     * Returns false so the EditText still handles the touch itself (focus, cursor and keyboard)
     * after the list is revealed.
     */
    private class TouchListenerSearch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mListFriend.getListView().setVisibility(View.VISIBLE);
            mImgBack.setImageResource(R.drawable.ic_back_black);
            mBtnNext.setTextColor(ContextCompat.getColor(ActivityAddFriends.this, android.R.color.black));
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Undoes what TouchListenerSearch did: hides the list, closes the keyboard and restores
        // the white styling, consuming this back press.
        if (mListFriend.getListView().getVisibility() == View.VISIBLE) {
            mListFriend.getListView().setVisibility(View.GONE);
            ServiceMethods.hideKeyboard(this, mListFriend.getEditText());
            mImgBack.setImageResource(R.drawable.ic_back_white);
            mBtnNext.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        }
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing_up_friends);
        // Must be created before its EditText gets the touch listener; the other views are
        // assigned after it, but touches arrive only after onCreate returns, so they are set by
        // then.
        mListFriend = new ApiFriendListSearch(this, (ListView) findViewById(R.id.lv_sing_up_friends),
                (EditText) findViewById(R.id.edt_sing_up_friends_search), false, false);
        mListFriend.getEditText().setOnTouchListener(new TouchListenerSearch());
        mImgContacts = (ImageView) findViewById(R.id.img_phone);
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mBtnNext = (Button) findViewById(R.id.btn_change);
    }
}
