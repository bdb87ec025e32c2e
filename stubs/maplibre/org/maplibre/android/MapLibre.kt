/*
 * Stand-in for MapLibre's library entry point (stubs/maplibre: MapLibre's native renderer cannot
 * load under Robolectric). getInstance only remembers the application context.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile private var instance: MapLibre? = null

        @JvmStatic
        fun getInstance(context: Context): MapLibre = instance ?: synchronized(this) {
            instance ?: MapLibre(context.applicationContext).also { instance = it }
        }
    }
}
