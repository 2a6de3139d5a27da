package com.ixvivex.OtherActivity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvivex.Api.ApiClient;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.R;

/**
 * Shows the web page whose URL comes in PUT_EXTRA_URL (the terms or the privacy policy), with
 * back in the toolbar.
 */
public class ActivityPrivacyInfo extends BaseActivity {
    public static final String PUT_EXTRA_URL = "PUT_EXTRA_URL";

    private Toolbar mToolbar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_info);

        String url = getIntent().getStringExtra(PUT_EXTRA_URL);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(ApiClient.URL_WEB_PRIVACY.equals(url) ? R.string.web_privacy : R.string.web_rules);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateUpOrBack(getChildActivity(), null);
            }
        });

        mWebView = (WebView) findViewById(R.id.web_privacy_info);
        // Links on the page open here rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        if (url != null)
            mWebView.loadUrl(url);
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }
}
