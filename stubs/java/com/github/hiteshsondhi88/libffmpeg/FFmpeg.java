// Stand-in for libffmpeg's FFmpeg (hiteshsondhi88), which bundles an Android ffmpeg binary: here
// the binary is Debian's `ffmpeg` found on the PATH. loadBinary succeeds when it is there;
// execute runs it with the given arguments on a background thread and reports start, each output
// line as progress, success or failure by exit code, and finish on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Commands run the ffmpeg found on the PATH rather than a binary the library copies into the app,
 * so their output follows whichever build the PATH offers.
 */
public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean running;

    private FFmpeg() {
    }

    /**
     * The context is ignored here; the library uses it to find its copy of the binary among the
     * app's files.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null)
            instance = new FFmpeg();
        return instance;
    }

    private static File findBinary() {
        String path = System.getenv("PATH");
        if (path == null)
            return null;
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile() && file.canExecute())
                return file;
        }
        return null;
    }

    /**
     * Unlike the library, which throws FFmpegNotSupportedException on a CPU it has no binary for,
     * this never throws. A missing ffmpeg only ends in onFailure.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final boolean found = findBinary() != null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                if (found)
                    handler.onSuccess();
                else
                    handler.onFailure();
                handler.onFinish();
            }
        });
    }

    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running)
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
            running = true;
        }
        final List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        for (String arg : cmd)
            command.add(arg);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e.toString());
                }
                synchronized (FFmpeg.this) {
                    running = false;
                }
                final boolean result = success;
                final String message = output.toString();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result)
                            handler.onSuccess(message);
                        else
                            handler.onFailure(message);
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
