package com.ixvivex.SingUp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvivex.Api.Phone;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentMemster;

public class FragmentPhone extends FragmentMemster {
    protected Phone mPhone;
    private TextView mTxtPhoneCode, mTxtPhoneNumber;

    /**
     * mPhone is the caller's object, not a copy. It is also kept in the arguments bundle, from
     * which a fragment that the system recreates reads it back.
     */
    public static FragmentPhone newInstance(Phone phone) {
        FragmentPhone frg = new FragmentPhone();
        frg.mPhone = phone;
        frg.setArguments(getBundle(phone));
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mPhone == null)
            mPhone = (Phone) getParcel();
        View view = inflater.inflate(R.layout.fragment_sing_up_phone, container, false);
        mTxtPhoneCode = (TextView) view.findViewById(R.id.edt_sing_up_phone_code_country);
        mTxtPhoneNumber = (TextView) view.findViewById(R.id.edt_profile_phone_number);
        return view;
    }

    /**
     * This can only be called after onCreateView has run, because both text views must be bound.
     * It overwrites the shared Phone.
     */
    public void fillPhone() {
        mPhone.setPhone(mTxtPhoneCode.getText(), mTxtPhoneNumber.getText());
    }
}
