/*
 * Writes the data layer's diagnostic lines to the Android log, tagged by category.
 */
package studio.calvaro.hitchnav.core.data

import android.util.Log

object HitchNavLogger {
    fun i(category: String, message: String) {
        Log.i(category, message)
    }
}
