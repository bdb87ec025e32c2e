/*
 * Maps each quick action to an intent action string and resolves incoming intents back to a route.
 * It also builds the MainActivity launch intent, carrying the key both as action and as extra so
 * either lookup path finds it.
 */
package studio.calvaro.hitchnav.tools.quickactions

import android.content.Context
import android.content.Intent
import studio.calvaro.hitchnav.MainActivity

/**
 * Quick actions: open [MainActivity] with the route's action key as intent action and extra.
 */
enum class QuickActionRoute(val actionKey: String) {
    HOSPITAL("studio.calvaro.hitchnav.quick.HOSPITAL"),
    CHECK_IN("studio.calvaro.hitchnav.quick.CHECK_IN"),
    LOG_FUEL("studio.calvaro.hitchnav.quick.LOG_FUEL"),
    TOGGLE_TRIP("studio.calvaro.hitchnav.quick.TOGGLE_TRIP"),
    MARK_SPOT("studio.calvaro.hitchnav.quick.MARK_SPOT"),
    TALK_TO_HITCH("android.intent.action.VOICE_COMMAND"),
    ;

    companion object {
        const val EXTRA_QUICK_ACTION = "extra_quick_action"

        fun fromActionOrExtra(action: String?, extra: String?): QuickActionRoute? {
            // The extra wins over the action; null or blank values count as absent, and with both
            // absent the result is null.
            val key = extra?.takeIf { it.isNotBlank() } ?: action?.takeIf { it.isNotBlank() } ?: return null
            // A key matches either the full action string or the enum name, ignoring case, so
            // "hospital" resolves to HOSPITAL; unknown keys give null.
            return entries.firstOrNull { it.actionKey.equals(key, ignoreCase = true) || it.name.equals(key, ignoreCase = true) }
        }

        fun fromIntent(intent: Intent?): QuickActionRoute? {
            if (intent == null) return null
            return fromActionOrExtra(intent.action, intent.getStringExtra(EXTRA_QUICK_ACTION))
        }

        fun buildMainActivityIntent(context: Context, route: QuickActionRoute): Intent =
            Intent(context, MainActivity::class.java).apply {
                action = route.actionKey
                putExtra(EXTRA_QUICK_ACTION, route.actionKey)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            }
    }
}
