/*
 * Shows the number entered on the phone screen in a plus-and-brace format and lets ActivitySingUp
 * read the typed SMS code. It shares its Phone object with FragmentPhone, so the number shown is
 * the one filled in there.
 */
package com.ixvivex.SingUp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvivex.Api.Phone;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentMemster;

public class FragmentPhoneConfirm extends FragmentMemster {
    protected Phone mPhone;
    private TextView mTxtCode, mTxtNumber;

    public static FragmentPhoneConfirm newInstance(Phone phone) {
        FragmentPhoneConfirm frg = new FragmentPhoneConfirm();
        frg.mPhone = phone;
        // Kept in the arguments too, so a fragment that the system recreates has the phone.
        frg.setArguments(getBundle(phone));
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment the system recreates has not gone through newInstance, so the phone is read
        // back from the arguments.
        if (mPhone == null)
            mPhone = (Phone) getParcel();
        View view = inflater.inflate(R.layout.fragment_sing_up_phone_confirm, container, false);
        mTxtCode = (TextView) view.findViewById(R.id.edt_sing_up_phone_code_confirm);
        mTxtNumber = (TextView) view.findViewById(R.id.txv_sing_up_phone_number);
        // If the layout has no number view, the number is simply not shown.
        if (mTxtNumber != null)
            mTxtNumber.setText(mPhone.toString(Phone.PhoneFormat.FORMAT_PLUS_BRACE));
        return view;
    }

    /**
     * Returns the live field text, so it needs onCreateView to have run; ActivitySingUp sends
     * nothing when it is empty.
     */
    public CharSequence getCode() {
        return mTxtCode.getText();
    }
}
