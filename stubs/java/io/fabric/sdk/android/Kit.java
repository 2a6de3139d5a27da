// Stand-in for Fabric's Kit (crash reporting host): the type the app's kits are passed as.
package io.fabric.sdk.android;

public abstract class Kit {
}
