// Stand-in for CWAC-Cam2's video recorder: its IntentBuilder hands on to the platform's video
// capture intent (MediaStore.ACTION_VIDEO_CAPTURE with the output and duration extras).
package com.commonsware.cwac.cam2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class VideoRecorderActivity extends Activity {

    public static class IntentBuilder {

        private final Intent intent;

        public IntentBuilder(Context context) {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        public IntentBuilder to(Uri output) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            return this;
        }

        public IntentBuilder durationLimit(int seconds) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, seconds);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
