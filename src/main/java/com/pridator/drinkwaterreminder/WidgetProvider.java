/*
 * Fills every placed widget instance from the widget JSON. onUpdate asks DataController for the
 * JSON string, parses it into WidgetData, and writes its goal and ml texts into one RemoteViews
 * built from the widget layout.
 */
package com.pridator.drinkwaterreminder;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * The home-screen widget: today's ml and the goal, from DataController's widget JSON.
 */
public class WidgetProvider extends AppWidgetProvider {
    private static final String TAG = "WidgetProvider";
    private static final boolean DEBUG = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The query answers through a callback, so the views are built and pushed only once the
        // JSON arrives.
        DataController.queryWidgetJson(context, jsonString -> {
            DataController.WidgetData data = DataController.getWidgetData(jsonString);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_water);
            views.setTextViewText(R.id.tv_widget_goal, data.goal);
            views.setTextViewText(R.id.tv_widget_ml, data.ml);
            // One RemoteViews goes to all the ids passed in, so every instance shows the same
            // values.
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        });
    }
}
