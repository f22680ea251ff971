// Stand-in for io.fabric.sdk.android.Kit of Fabric (io.fabric.sdk.android:fabric), which no registry here serves:
// the base type of the kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
