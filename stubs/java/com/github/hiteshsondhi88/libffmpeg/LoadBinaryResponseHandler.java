// Stand-in for libffmpeg's LoadBinaryResponseHandler: the callbacks FFmpeg.loadBinary reports to,
// on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
