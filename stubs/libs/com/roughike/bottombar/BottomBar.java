// Stand-in for com.roughike.bottombar.BottomBar of BottomBar (com.roughike:bottom-bar 2.3.1, not served here): a
// small working replacement. It shows one tab per <tab> of the xml resource named by the layout's
// app:bb_tabXmlResource (attributes id, title, icon), and selectTabAtPosition or a tap on a tab selects that tab and
// tells the OnTabSelectListener its id.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {
    private final List<TextView> tabs = new ArrayList<>();
    private OnTabSelectListener onTabSelectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The app declares the attribute (res/values/attrs_bottombar.xml), so it is looked up in the app's package.
        int tabXmlAttr = getResources().getIdentifier("bb_tabXmlResource", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{tabXmlAttr});
        int tabXmlRes = a.getResourceId(0, 0);
        a.recycle();
        if (tabXmlRes != 0) {
            addTabs(tabXmlRes);
        }
    }

    private void addTabs(int xmlRes) {
        try (XmlResourceParser parser = getResources().getXml(xmlRes)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                TextView tab = new TextView(getContext());
                tab.setId(parser.getAttributeResourceValue(null, "id", View.NO_ID));
                int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                tab.setText(titleRes != 0 ? getResources().getText(titleRes) : parser.getAttributeValue(null, "title"));
                int iconRes = parser.getAttributeResourceValue(null, "icon", 0);
                if (iconRes != 0) {
                    tab.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
                }
                tab.setGravity(Gravity.CENTER);
                final int position = tabs.size();
                tab.setOnClickListener(v -> selectTabAtPosition(position));
                tabs.add(tab);
                addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        } catch (Exception e) {
            throw new IllegalStateException("BottomBar could not read its tabs", e);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
    }

    public void selectTabAtPosition(int position) {
        TextView selected = tabs.get(position);
        for (TextView tab : tabs) {
            tab.setSelected(tab == selected);
        }
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(selected.getId());
        }
    }
}
