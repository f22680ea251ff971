package android.viewbinding;

import android.view.View;

/** Normally from com.android.databinding:viewbinding, which is not served: ViewDataBinding 9.x implements it. */
public interface ViewBinding {
    View getRoot();
}
