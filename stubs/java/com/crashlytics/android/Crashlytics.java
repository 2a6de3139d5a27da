// Stand-in for Crashlytics (crash reporting host): a Fabric kit the app constructs; it reports
// nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
