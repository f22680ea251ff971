// Stand-in for com.roughike.bottombar.OnTabSelectListener of BottomBar (com.roughike:bottom-bar 2.3.1, not served
// here): told the id of the tab that was selected.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
