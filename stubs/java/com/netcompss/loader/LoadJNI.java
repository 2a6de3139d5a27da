// Stand-in for the netcompss ffmpeg4android loader: the app only constructs it (its video work
// goes through the libffmpeg stand-in, which runs Debian's ffmpeg).
package com.netcompss.loader;

public class LoadJNI {

    public LoadJNI() {
    }
}
