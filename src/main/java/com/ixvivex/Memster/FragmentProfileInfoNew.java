/*
 * Shows a user's profile and, for the signed-in user's own profile, lets them edit and save it.
 * onCreateView binds the views, reads the ProfileItem from the arguments and calls loadApi, whose
 * callback fills the fields from the server's profile/info.get/ reply. A picked photo arrives
 * through the Otto ActivityResultBus between onStart and onStop and is passed to onActivityResult,
 * which keeps its URI and sets mPhotoChanged. onClickChange, reached from the toolbar's Done item
 * or the change button, uploads that photo if needed and posts the field values. logout ends the
 * session after a delay and returns to sign-up, and is also used by the hidden developer-mode
 * toggle.
 */
package com.ixvivex.Memster;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.ixvivex.ActivityResultLoader.ActivityResultBus;
import com.ixvivex.ActivityResultLoader.ActivityResultEvent;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityPrivacyInfo;
import com.ixvivex.OtherActivity.ActivityTutorial;
import com.ixvivex.R;
import com.ixvivex.SingUp.ActivitySingUp;

/**
 * getBundle, getParcel, getUriFromActivityResult and clearCache are called without a qualifier, so
 * they come from FragmentRequestMedia along with the base onActivityResult.
 */
public class FragmentProfileInfoNew extends FragmentRequestMedia
        implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    public static final String PUT_EXTRA_PROFILE = "PUT_EXTRA_PROFILE";

    private CoordinatorLayout mCoordinationLayout;
    private EditText mEdtName, mEdtLastName, mEdtPhone, mEdtProfession, mEdtEducation, mEdtCity, mEdtNotes;
    /**
     * The birthday is a TextView rather than an EditText; its value is set through the click
     * handler that ServiceMethods.setOnClickBirthday attaches.
     */
    private TextView mEdtBirthday;


    private RadioButton mRdbMale;
    private ProfileItem mProfile;
    private FragmentProfile fragment;
    private ImageView mImgProfile;
    private ApiClient mApiClient;
    private DialogMenuListView mListMenu;
    private OnFragmentInteractionListener mListener;
    private View mView;
    /**
     * Counts taps on the hidden developer-mode button; it is reset to 0 in onCreateView and after
     * each toggle.
     */
    private int secretGodModeCounter;
    /**
     * True from the time a photo is picked until onClickChange starts its upload.
     */
    private boolean mPhotoChanged;

    /**
     * The profile travels in the arguments bundle so that onCreateView can read it back with
     * getParcel, even after the fragment is recreated.
     */
    public static FragmentProfileInfoNew newInstance(ProfileItem profile) {
        FragmentProfileInfoNew profileFragment = new FragmentProfileInfoNew();
        profileFragment.setArguments(getBundle(profile));
        return profileFragment;
    }

    /**
     * Posts REL_USER_ID to profile/info.get/ on the session URL. An error result changes nothing,
     * so the fields keep the defaults set in onCreateView.
     */
    private void loadApi() {
        mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(),
                "profile/info.get/"), new ApiClient.MapJSON().putMapJSON("REL_USER_ID", mProfile.getUserID()),
                new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (!result.isError()) {
                            try {
                                ApiLoader.loadProfileFull(mProfile, result, result.getJSONResult());
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                setProfileData();
                                setProfilePhone();
                                // Reloads the image with the URL from the loaded profile, which
                                // may differ from the one shown in onCreateView.
                                ServiceMethods.loadProfileImage(getActivity(), mImgProfile, mProfile.getImageUrl(), true);
                                ServiceMethods.setOnClickBirthday(getActivity(), mEdtBirthday);
                            }
                        }
                    }

                    private void setProfilePhone() {
                        // The phone row appears only for the user's own profile, only when a phone
                        // is known and only when the layout has that row; the field stays disabled
                        // because onCreateView disabled it.
                        if (mProfile.getPhone() != null && mProfile.getUserID().equals(mApiClient.getUserId()) && mView.findViewById(R.id.lin_etd_phone) != null) {
                            mView.findViewById(R.id.lin_etd_phone).setVisibility(LinearLayout.VISIBLE);
                            setText(mEdtPhone, mProfile.getPhone().toString());
                        }
                    }

                    private void setProfileData() {
                        setText(mEdtName, mProfile.getName());
                        setText(mEdtLastName, mProfile.getLastName());
                        setText(mEdtBirthday, mProfile.getBirthday());
                        setText(mEdtProfession, mProfile.getProfession());
                        setText(mEdtEducation, mProfile.getEducation());
                        setText(mEdtCity, mProfile.getCity());
                        setText(mEdtNotes, mProfile.getNotes());
                        ((RadioGroup) mView.findViewById(R.id.rdg_profile_male)).check("M".equals(mProfile.getGender()) ? R.id.rdb_profile_male : R.id.rdb_profile_female);
                    }
                });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests onCreateOptionsMenu callbacks; onCreateView switches this off again for
        // profiles that are not the user's own.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_profile_info_new_layout, container, false);
        mListMenu = new DialogMenuListView();

        mCoordinationLayout = (CoordinatorLayout) view.findViewById(R.id.fragment_profile_info_coordination_layout);
        mEdtName = (EditText) view.findViewById(R.id.edt_profile_name);
        mEdtLastName = (EditText) view.findViewById(R.id.edt_profile_lastname);
        mEdtBirthday = (TextView) view.findViewById(R.id.edt_profile_birthday);
        mEdtProfession = (EditText) view.findViewById(R.id.edt_profile_profession);
        mEdtEducation = (EditText) view.findViewById(R.id.edt_profile_education);
        mEdtPhone = (EditText) view.findViewById(R.id.edt_profile_phone_number);
        mEdtCity = (EditText) view.findViewById(R.id.edt_profile_city);
        mEdtNotes = (EditText) view.findViewById(R.id.edt_profile_about_self);
        mRdbMale = (RadioButton) view.findViewById(R.id.rdb_profile_male);
        view.findViewById(R.id.img_profile_photo).setOnClickListener(new CameraClick());
        view.findViewById(R.id.txt_web_rule).setOnClickListener(this);
        view.findViewById(R.id.txt_web_privacy).setOnClickListener(this);
        view.findViewById(R.id.app_help).setOnClickListener(this);
        view.findViewById(R.id.txt_logout).setOnClickListener(this);
        mApiClient = ApiClient.getInstance();
        // mProfile and mView must both be set before loadApi, because its callback reads them.
        mProfile = (ProfileItem) getParcel();
        fragment = new FragmentProfile().newInstance(new ProfileItem(ApiClient.getInstance().getUserId(), "", "", ""));
        mImgProfile = (ImageView) view.findViewById(R.id.img_profile);
        mView = view;
        loadApi();
        ((RadioGroup) view.findViewById(R.id.rdg_profile_male)).check(R.id.rdb_profile_female);
        mEdtPhone.setEnabled(false);
        ServiceMethods.initMenuPhoto(this, mListMenu);
        ServiceMethods.loadImage(getActivity(), mImgProfile, mProfile.getImageUrl(), true);
        ServiceMethods.setOnClickBirthday(getActivity(), mEdtBirthday);
        // The Done menu is inflated straight onto the host activity's toolbar, so the activity
        // layout must contain R.id.toolbar; clicks on it reach onMenuItemClick.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.action_bar_profile_info);
        toolbar.setOnMenuItemClickListener(this);
        secretGodModeCounter = 0;
        TextView secretGodModeButton = (TextView) view.findViewById(R.id.secrete_god_mode_button);
        secretGodModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secretGodModeCounter = secretGodModeCounter + 1;
                // The toggle fires on the eleventh tap: taps 1 to 10 only raise the counter, and
                // tap 11 makes it 11, which is greater than 10.
                if(secretGodModeCounter > 10){
                    // Flips the stored flag. If it was false, it is set to true with the access
                    // message; otherwise it is set to false with the quit message. In both cases
                    // the counter resets and the user is logged out.
                    if (!loadDevModeStatus()) {
                        Toast.makeText(getActivity(), R.string.dev_mode_message_access, Toast.LENGTH_SHORT).show();
                        setDeveloperMode(true);
                        secretGodModeCounter = 0;
                        logout();
                    } else {
                        Toast.makeText(getActivity(), R.string.dev_mode_message_quit, Toast.LENGTH_SHORT).show();
                        setDeveloperMode(false);
                        secretGodModeCounter = 0;
                        logout();
                    }
                }
            }
        });

        // When viewing someone else's profile, the photo picker, account links and logout are
        // hidden, the gender buttons are locked and Done is not offered.
        if (mProfile.getProfileType() != ProfileItem.ProfileType.MINE) {
            view.findViewById(R.id.img_profile_photo).setVisibility(View.GONE);
            view.findViewById(R.id.txt_web_rule).setVisibility(View.GONE);
            view.findViewById(R.id.txt_web_privacy).setVisibility(View.GONE);
            view.findViewById(R.id.app_help).setVisibility(View.GONE);
            view.findViewById(R.id.txt_logout).setVisibility(View.GONE);
            view.findViewById(R.id.rdb_profile_male).setEnabled(false);
            view.findViewById(R.id.rdb_profile_female).setEnabled(false);
            setHasOptionsMenu(false);
        }
        return view;
    }

    /**
     * The flag lives in the private preferences file "DEV_MODE_STATUS" under a key taken from a
     * string resource; apply writes it in the background.
     */
    private void setDeveloperMode(boolean status) {
        getActivity().getSharedPreferences("DEV_MODE_STATUS", Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.dev_mode_status), status).apply();
    }

    /**
     * Reads false when the flag has never been stored.
     */
    private boolean loadDevModeStatus() {
        return getActivity().getSharedPreferences("DEV_MODE_STATUS", Context.MODE_PRIVATE).getBoolean(getString(R.string.dev_mode_status), false);
    }

    /**
     * Waits 2000 ms on a Handler bound to the calling thread's looper, then posts auth.logout with
     * the token map. On success it clears the stored API preferences and starts sign-up with
     * NEW_TASK and CLEAR_TASK, which removes the existing activities. On an error it shows an
     * alert dialog and the user stays signed in.
     */
    private void logout()
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "auth.logout/"),
                        mApiClient.getMapJsonWithToken(),
                        new ApiResult.ApiResultListener() {
                            @Override
                            public void onResult(ApiResult result) {
                                if (!result.showErrorAlertDialog(getActivity())) {
                                    ApiSharedPreferences.clear(getActivity());
                                    startActivity(new Intent(getActivity(), ActivitySingUp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                }
                            }
                        });
            }
        }, 2000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops the Done item from appearing twice when the menu is created more
        // than once.
        menu.clear();
        inflater.inflate(R.menu.action_bar_profile_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    //Otto Listeners
    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means forwarded results are handled
        // only while the fragment is started.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from clearCache is swallowed so that super.onDestroy still runs.
            clearCache();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked image URI is kept on mProfile and is uploaded only
        // when the user saves.
        if (resultCode == Activity.RESULT_OK && !getUriFromActivityResult().isEmpty()) {
            mProfile.setImageUrl(getUriFromActivityResult());
            mPhotoChanged = true;
            ServiceMethods.loadProfileImage(getActivity(), mImgProfile, getUriFromActivityResult(), true);
        }
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing while mListener is null, and onDetach resets it to null.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change:
                onClickChange(v);
                break;
            case R.id.txt_web_rule:
            case R.id.txt_web_privacy:
                // Both links open the same activity; only the URL extra differs, choosing the
                // privacy page or the rules page.
                startActivity(new Intent(getActivity(), ActivityPrivacyInfo.class).putExtra("PUT_EXTRA_URL",
                        v.getId() == R.id.txt_web_privacy ? ApiClient.URL_WEB_PRIVACY : ApiClient.URL_WEB_RULES));
                break;
            case R.id.app_help:
                // The tutorial is started with NEW_TASK and CLEAR_TASK, so it replaces the current
                // task instead of stacking on top of it.
                startActivity(new Intent(getActivity(), ActivityTutorial.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
            case R.id.txt_logout:
                logout();
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.btn_ready) {
            // Passes the root view, so the root view is the one onClickChange disables and then
            // re-enables.
            onClickChange(mView);
            // Returning true marks the click as handled; any other item returns false and is left
            // to other handlers.
            return true;
        }
        return false;
    }

    /**
     * Null text leaves the current text in place. Whenever the profile's user ID differs from the
     * session user, the field is disabled and its hint cleared, even when the text is null.
     */
    private void setText(TextView edt, String text) {
        if (text != null)
            edt.setText(text);
        if (!mProfile.getUserID().equals(mApiClient.getUserId())) {
            edt.setEnabled(false);
            edt.setHint("");
        }
    }

    public void onClickChange(final View view) {
        // Disabling the trigger blocks repeat submits until the update response arrives.
        view.setEnabled(false);
        ServiceMethods.pressVibration(getActivity());
        // The photo upload is sent on its own with no listener, and the profile update below does
        // not wait for it. The flag is cleared right away, so a failed upload is not retried on
        // the next save.
        if (mPhotoChanged)
            mApiClient.apiSendPhoto(getActivity(),
                    mProfile.getImageUrl(), null);
        mPhotoChanged = false;
        // Every text field is trimmed before it is sent, and gender is sent as "M" when the male
        // button is checked, otherwise as "F".
        mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(),
                "profile/info.update/"), new ApiClient.MapJSON()
                        .putMapJSON("NAME", mEdtName.getText().toString().trim())
                        .putMapJSON("LAST_NAME", mEdtLastName.getText().toString().trim())
                        .putMapJSON("PERSONAL_BIRTHDAY", mEdtBirthday.getText().toString().trim())
                        .putMapJSON("PERSONAL_EDUCATION", mEdtEducation.getText().toString().trim())
                        .putMapJSON("PERSONAL_PROFESSION", mEdtProfession.getText().toString().trim())
                        .putMapJSON("PERSONAL_CITY", mEdtCity.getText().toString().trim())
                        .putMapJSON("PERSONAL_NOTES", mEdtNotes.getText().toString().trim())
                        .putMapJSON("PERSONAL_GENDER", mRdbMale.isChecked() ? "M" : "F"),
                new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        // The view is re-enabled before the error check, so the trigger works
                        // again after a failed save too.
                        view.setEnabled(true);
                        if (!result.showErrorAlertDialog(getActivity())) {
                            Snackbar snackbar = Snackbar.make(mCoordinationLayout, R.string.result_message_profile_data_save, Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    }
                });
    }

    /**
     * Opens the photo menu that ServiceMethods.initMenuPhoto prepared in onCreateView.
     */
    private class CameraClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mListMenu.show(getFragmentManager());
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
