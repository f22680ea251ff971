// Stand-in for com.crashlytics.android.Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry here
// serves: the kit handed to Fabric.with; it reports no crash anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
