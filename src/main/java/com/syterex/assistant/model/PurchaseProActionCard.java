/*
 * Card that promotes the Pro upgrade with three feature lines. Its button requests a purchase over
 * the event bus instead of opening the card's link.
 */
package com.syterex.assistant.model;

import android.content.Context;
import android.view.View;

import com.syterex.assistant.R;

public class PurchaseProActionCard extends ActionCard {

    public PurchaseProActionCard(Context context) {
        super(
            context.getString(R.string.new_version_pro_title),
            "https://app.example/pro?utm_source=app&utm_medium=direct",
            context.getString(R.string.version_pro_feature1),
            context.getString(R.string.version_pro_feature2),
            context.getString(R.string.version_pro_feature3),
            context.getString(R.string.purchase));

        this.mType = "PurchaseProActionCard";
    }

    @Override
    public void action(View v) {
        // Tags the request with its source, "upgrade"; the view passed in is not used.
        RxBus.getInstance().post(new PurchaseRequestedEvent("upgrade"));
    }
}
