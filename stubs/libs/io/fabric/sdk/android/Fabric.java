// Stand-in for io.fabric.sdk.android.Fabric of Fabric (io.fabric.sdk.android:fabric), which no registry here serves.
// with() keeps the context and the kits it is given and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(context, kits);
        return singleton;
    }
}
