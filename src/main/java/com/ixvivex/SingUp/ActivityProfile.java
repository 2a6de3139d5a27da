/*
 * Collects the new user's name, last name, birthday, gender and photo during sign-up. The gender
 * radio group swaps a male or female placeholder avatar until a real photo is picked through the
 * photo menu; the picked image is shown and uploaded at once. Next sends the trimmed text fields
 * and gender to the profile update endpoint, then on success stores "active" and opens
 * ActivityAddFriends. A consent line links to the rules and privacy pages shown in
 * ActivityPrivacyInfo.
 */
package com.ixvivex.SingUp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityPrivacyInfo;
import com.ixvivex.OtherActivity.ActivityRequestMedia;
import com.ixvivex.R;

public class ActivityProfile extends ActivityRequestMedia {
    private TextView mTxtName, mTxtLastName, mTxtBirthday;
    private RadioGroup mRdgMale;
    private RadioButton mRdbMale;
    private DialogMenuListView mListMenu;
    private ImageView mImgProfile;
    private ApiClient mApiClient;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful result that produced a non-empty URI from the media request.
        if (resultCode == RESULT_OK && !getUriFromActivityResult().isEmpty()) {
            // Detaching the gender listener stops a later gender change from replacing the picked
            // photo with a placeholder.
            mRdgMale.setOnCheckedChangeListener(null);
            ServiceMethods.loadRoundedImage(this, mImgProfile, getUriFromActivityResult(), true);
            // A null listener means the upload result is not handled here.
            mApiClient.apiSendPhoto(this, getUriFromActivityResult(), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing_up_profile);
        mApiClient = ApiClient.getInstance();
        mTxtName = (TextView) findViewById(R.id.edt_profile_name);
        mRdbMale = (RadioButton) findViewById(R.id.rdb_profile_male);
        mImgProfile = (ImageView) findViewById(R.id.img_sing_up_profile_photo);
        mTxtLastName = (TextView) findViewById(R.id.edt_profile_lastname);
        mTxtBirthday = (TextView) findViewById(R.id.edt_profile_birthday);
        findViewById(R.id.img_profile_photo).setOnClickListener(new CameraClick());
        mListMenu = new DialogMenuListView();
        TextView textView = (TextView) findViewById(R.id.txt_web_rule);
        CharSequence txt = getString(R.string.sing_up_profile_accept);
        // TextUtils.concat keeps the spans from getBoldText; later pieces are passed as separate
        // arguments because joining a spanned text with + would flatten it to a plain String.
        txt = TextUtils.concat(txt + " ",
                ServiceMethods.getBoldText(getString(R.string.web_rules), new WebClick(false)));
        txt = TextUtils.concat(txt, " " + getString(R.string.sing_up_profile_and) + " ");
        txt = TextUtils.concat(txt, ServiceMethods.getBoldText(getString(R.string.web_privacy), new WebClick(true)));
        textView.setText(txt);
        // Without a link movement method, clickable spans in a TextView do not react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ServiceMethods.initMenuPhoto(this, mListMenu);
        ServiceMethods.setOnClickBirthday(this, mTxtBirthday);
        mRdgMale = (RadioGroup) findViewById(R.id.rdg_profile_male);
        // The listener is attached before check() so that selecting male fires it and shows the
        // male placeholder on first display.
        mRdgMale.setOnCheckedChangeListener(new MaleChecked());
        mRdgMale.check(mRdbMale.getId());
    }

    @Override
    protected void onDestroy() {
        clearCache();
        super.onDestroy();
    }

    public void onClickBack(View v) {
        ServiceMethods.pressVibration(this);
        onBackPressed();
    }

    public void onClickNext(final View view) {
        ServiceMethods.pressVibration(this);
        // Gender is sent as "M" when the male button is checked and "F" otherwise; each text field
        // is trimmed first.
        mApiClient.apiSend(
                mApiClient.getUrlWithUserSession(this, "profile/info.update/"),
                new ApiClient.MapJSON()
                        .putMapJSON("NAME", mTxtName.getText().toString().trim())
                        .putMapJSON("LAST_NAME", mTxtLastName.getText().toString().trim())
                        .putMapJSON("PERSONAL_BIRTHDAY", mTxtBirthday.getText().toString().trim())
                        .putMapJSON("PERSONAL_GENDER", mRdbMale.isChecked() ? "M" : "F"),
                new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        // Proceeds only when showErrorAlertDialog returns false for this result.
                        if (!result.showErrorAlertDialog(ActivityProfile.this)) {
                            // ActivitySingUp reads this flag on later launches to skip the profile
                            // step.
                            ApiSharedPreferences.putBoolKey(ActivityProfile.this, "active", true);
                            startActivity(new Intent(ActivityProfile.this, ActivityAddFriends.class));
                        }
                        // Runs on both the error and the success path.
                        view.setEnabled(true);
                    }
                });
    }

    private class MaleChecked implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Any checked id other than the male button, including the female one, gives the
            // female placeholder.
            mImgProfile.setImageResource(checkedId == mRdbMale.getId() ? R.drawable.img_male : R.drawable.img_female);
        }
    }

    private class WebClick implements View.OnClickListener {
        /**
         * true opens the privacy page, false the terms page.
         */
        private boolean privacy;

        public WebClick(boolean privacy) {
            this.privacy = privacy;
        }

        @Override
        public void onClick(View v) {
            ServiceMethods.pressVibration(ActivityProfile.this);
            startActivity(new Intent(ActivityProfile.this, ActivityPrivacyInfo.class).putExtra("PUT_EXTRA_URL",
                    privacy ? "https://app.example/privacy/" : "https://app.example/terms/"));
        }
    }

    private class CameraClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Shows the photo menu set up by initMenuPhoto in onCreate.
            mListMenu.show(getFragmentManager());
        }
    }
}
