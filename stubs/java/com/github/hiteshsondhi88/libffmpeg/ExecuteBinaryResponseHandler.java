// Stand-in for libffmpeg's ExecuteBinaryResponseHandler: the callbacks FFmpeg.execute reports to,
// on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
