// Stand-in for libffmpeg's FFmpegCommandAlreadyRunningException: execute throws it while an
// earlier command still runs.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
