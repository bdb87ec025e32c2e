/*
 * Widget provider that, on every update, gives each placed widget instance a tap action that
 * launches the quick-actions popup activity.
 */
package studio.calvaro.hitchnav.tools.quickactions

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import studio.calvaro.hitchnav.R

/**
 * Home-screen entry point — tap opens [QuickActionsPopupActivity].
 */
class HitchQuickWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_hitchnav_quick)
            val popupIntent = Intent(context, QuickActionsPopupActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // Using the widget id as the request code keeps a separate PendingIntent per instance,
            // since identical intents would otherwise collapse into one; UPDATE_CURRENT refreshes
            // an existing one.
            val pending = PendingIntent.getActivity(
                context,
                appWidgetId,
                popupIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The whole widget root is the tap target.
            views.setOnClickPendingIntent(R.id.widget_quick_root, pending)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
