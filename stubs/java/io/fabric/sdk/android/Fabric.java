// Stand-in for Fabric (crash reporting host): with(...) and the Builder the app calls. Nothing is
// reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
