/*
 * Plain support Fragment that stores a title string, plus protected view and context fields that
 * this class never assigns.
 */
package com.ixvivex.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

public class AbstractTabFragment extends Fragment {

	protected View mView;
	protected Context mContext;

	private String mTitle;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
