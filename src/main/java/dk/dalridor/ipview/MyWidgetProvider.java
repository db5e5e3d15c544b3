/*
 * Passes widget broadcasts on to the app: each update sends the id of every instance of this
 * provider to UpdateWidgetService, and each deletion clears that widget's stored preference
 * through Settings.
 */
package dk.dalridor.ipview;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyWidgetProvider extends AppWidgetProvider {
    private static final String LOG = "dk.example.ipview";
    private static final String ACTION_CLICK = "ACTION_CLICK";

    public MyWidgetProvider() {
    }

    /**
     * Ignores appWidgetIds and asks the manager for every instance of this provider, so all
     * widgets refresh together. The service reads them from the EXTRA_APPWIDGET_IDS extra.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.w(LOG, "onUpdate method called");
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // UpdateWidgetService does the refresh work; onUpdate only builds and sends this intent.
        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.startService(intent);
    }

    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(LOG, "onDeleted");
        // Only the ids in the argument are cleared, with one Settings.deleteTitlePref call each;
        // an empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            Settings.deleteTitlePref(context, appWidgetId);
        }

    }
}
