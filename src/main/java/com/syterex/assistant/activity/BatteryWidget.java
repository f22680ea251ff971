/*
 * Home-screen widget that shows the stored left and right battery levels, or a tap-to-connect
 * prompt when neither level is above zero. updateWidget reads both levels, the widget theme and
 * the image style from AssistantUtils. It builds one RemoteViews from either the connect layout or
 * the battery layout and pushes it to the AppWidgetManager. onUpdate runs it for each widget id,
 * and because it is public and static it can also refresh a single widget from outside the update
 * cycle.
 */
package com.syterex.assistant.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.syterex.assistant.R;
import com.syterex.assistant.model.ImageType;
import com.syterex.assistant.service.ConnectBluetoothReceiver;
import com.syterex.assistant.utility.AssistantUtils;

public class BatteryWidget extends AppWidgetProvider {
    /**
     * Levels are stored as longs and cast to int. A level of 0 or below hides that side, and both
     * at 0 or below switch to the connect layout. For example, left 80 and right 0 show only the
     * left container, with the text "80".
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        int leftBatteryLevel = (int)AssistantUtils.getLongPreference(context, "KEY_PREF_BATTERY_LEVEL_LEFT");
        int rightBatteryLevel = (int)AssistantUtils.getLongPreference(context, "KEY_PREF_BATTERY_LEVEL_RIGHT");

        int currentTheme =  AssistantUtils.getWidgetTheme(context);
        int backGroundColor;
        boolean isLight = true;
        // Theme 1 uses the light color with light-mode text. Theme 2 uses a transparent
        // background, with text contrast following AssistantUtils.isLightMode. Any other value
        // falls to the dark color with dark-mode text.
        switch (currentTheme) {
            case 1:
                backGroundColor = R.color.light;
                isLight = true;
                break;
            case 2:
                backGroundColor = android.R.color.transparent;
                isLight = AssistantUtils.isLightMode(context);
                break;
            default:
                backGroundColor = R.color.dark;
                isLight = false;
                break;
        }

        // Construct the RemoteViews object
        RemoteViews views;

        // With no usable level on either side, the whole widget becomes a prompt, and tapping it
        // sends a broadcast to ConnectBluetoothReceiver instead of opening an activity.
        if (leftBatteryLevel <= 0 && rightBatteryLevel <= 0) {
            views = new RemoteViews(context.getPackageName(), R.layout.connect_widget);

            views.setTextViewText(R.id.txtConnect, context.getString(R.string.connect_airpods));

            views.setTextColor(R.id.txtConnect, ContextCompat.getColor(context, isLight ? R.color.textOnlight : R.color.textOndark));
            views.setInt(R.id.container, "setBackgroundColor", ContextCompat.getColor(context, backGroundColor));

            views.setImageViewBitmap(R.id.podImage, AssistantUtils.getTintedBitmap(context, R.drawable.connect, isLight ? R.color.textOnlight : R.color.textOndark));

            Intent intent = new Intent(context, ConnectBluetoothReceiver.class);
            // The intent and request code are the same for every widget id, so all instances share
            // one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.container, pendingIntent);
        } else {
            // Tapping the widget opens the main activity
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Image style 0 sets the drawable as it is. Any other style draws a bitmap tinted with
            // the theme's text color, which keeps the icon readable on a transparent or dark
            // background.
            boolean useResourceImageForPod = AssistantUtils.getWidgetImageStyle(context) == 0;
            views = new RemoteViews(context.getPackageName(), R.layout.battery_widget);
            views.setInt(R.id.container, "setBackgroundColor", ContextCompat.getColor(context, backGroundColor));

            // Each side is decided on its own, so a one-sided reading leaves the other side's
            // container GONE while the remaining side still shows.
            if (leftBatteryLevel <= 0) {
                views.setViewVisibility(R.id.leftContainer, View.GONE);
            } else {
                views.setViewVisibility(R.id.leftContainer, View.VISIBLE);
                views.setTextViewText(R.id.leftBatteryText, Integer.toString(leftBatteryLevel));
                views.setTextColor(R.id.leftBatteryText, ContextCompat.getColor(context, isLight ? R.color.textOnlight : R.color.textOndark));

                // ImageType.LIGHT is passed whatever the theme, so the theme reaches the image
                // only through tinting, when useResourceImageForPod is false.
                int drawableId = AssistantUtils.getLeftPodImage(context, ImageType.LIGHT, false, false);
                if (useResourceImageForPod) {
                    views.setImageViewResource(R.id.leftPodImage, drawableId);
                } else {
                    views.setImageViewBitmap(R.id.leftPodImage, AssistantUtils.getTintedBitmap(context, drawableId, isLight ? R.color.textOnlight : R.color.textOndark));
                }
            }

            if (rightBatteryLevel <= 0) {
                views.setViewVisibility(R.id.rightContainer, View.GONE);
            } else {
                views.setViewVisibility(R.id.rightContainer, View.VISIBLE);
                views.setTextViewText(R.id.rightBatteryText, Integer.toString(rightBatteryLevel));
                views.setTextColor(R.id.rightBatteryText, ContextCompat.getColor(context, isLight ? R.color.textOnlight : R.color.textOndark));

                int drawableId = AssistantUtils.getRightPodImage(context, ImageType.LIGHT, false, false);
                if (useResourceImageForPod) {
                    views.setImageViewResource(R.id.rightPodImage, drawableId);
                } else {
                    views.setImageViewBitmap(R.id.rightPodImage, AssistantUtils.getTintedBitmap(context, drawableId, isLight ? R.color.textOnlight : R.color.textOndark));
                }
            }

            views.setOnClickPendingIntent(R.id.container, pendingIntent);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets its own RemoteViews, all built from the same stored levels and settings.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Nothing is set up or torn down here, because updateWidget reads everything it needs from
     * preferences on each call.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
