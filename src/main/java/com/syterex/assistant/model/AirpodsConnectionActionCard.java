/*
 * Card that points to AirPods connection instructions, with its text loaded from string resources;
 * its button opens a fixed web page.
 */
package com.syterex.assistant.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.syterex.assistant.R;
import com.syterex.assistant.utility.AppUtils;

public class AirpodsConnectionActionCard extends ActionCard {

    public AirpodsConnectionActionCard(Context context) {
        super(
            context.getString(R.string.airpods_connection_title),
            "https://app.example/instruction?utm_source=app&utm_medium=direct",
            context.getString(R.string.airpods_line1),
            context.getString(R.string.airpods_line2),
            context.getString(R.string.airpods_line3),
            context.getString(R.string.airpods_button_text));

        // Tag that ActionCardDeserializer matches to rebuild this class.
        this.mType = "AirpodsConnectionActionCard";
    }

    @Override
    public void action(View v) {
        // Opening the page needs an Activity, so a click from any other kind of context does
        // nothing.
        if(!(v.getContext() instanceof Activity))
        {
            return;
        }

        AppUtils.openUrl((Activity)v.getContext(), "https://app.example/post/5b3892337b9da0cddf91a66b?utm_source=app&utm_medium=direct");
    }
}
