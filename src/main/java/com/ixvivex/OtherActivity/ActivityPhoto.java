/*
 * Wraps the system camera. It opens an image-capture intent that writes to the URI passed in, then
 * hands back the camera's result code. The request code is the one the caller chose.
 */
package com.ixvivex.OtherActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class ActivityPhoto extends Activity {
    public static final String PUT_EXTRA_URI = "PUT_EXTRA_URI";
    public static final String PUT_EXTRA_REQUEST = "PUT_EXTRA_REQUEST";

    private Uri mUriResult;
    private int mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUriResult = getIntent().getParcelableExtra(PUT_EXTRA_URI);
        // The request code defaults to 0 when absent.
        mRequest = getIntent().getIntExtra(PUT_EXTRA_REQUEST, 0);

        // Launches only on first creation, so a recreated activity waits for the same camera
        // result instead of opening the camera again.
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriResult);

            startActivityForResult(intent, mRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns the camera's result code with an empty intent. Callers read the photo from the
        // URI.
        setResult(resultCode, new Intent());

        try {
            // Waits 500 ms before finishing; an interrupt only prints the trace and finishing goes
            // ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finish();
    }
}
