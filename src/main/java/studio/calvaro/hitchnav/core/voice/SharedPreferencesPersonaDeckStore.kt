/*
 * Persists per-category deck state in a private preferences file, keyed by the category's enum
 * name with _size, _remaining and _last suffixes. save writes all three in one asynchronous edit;
 * load rebuilds the state, returning null when it is absent or malformed.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context
import android.content.SharedPreferences

/**
 * [PersonaDeckStore] backed by [SharedPreferences].
 */
class SharedPreferencesPersonaDeckStore(context: Context) : PersonaDeckStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun load(category: PersonaCategory): PersistedDeckState? {
        val key = category.name
        val size = prefs.getInt("${key}_size", -1)
        // An absent or zero size means there is no usable state.
        if (size <= 0) return null
        val csv = prefs.getString("${key}_remaining", null) ?: return null
        val remaining =
            if (csv.isBlank()) emptyList()
            else {
                // The inline return abandons the whole load, so "3,x" yields null rather than a
                // partial list.
                val parsed = csv.split(',').map { it.trim().toIntOrNull() ?: return null }
                parsed
            }
        // save writes -1 for a null lastIndex, and any negative value reads back as null.
        val last = prefs.getInt("${key}_last", -1).takeIf { it >= 0 }
        return PersistedDeckState(remainingIndices = remaining, lastIndex = last, poolSize = size)
    }

    override fun save(category: PersonaCategory, state: PersistedDeckState) {
        val key = category.name
        prefs.edit()
            .putString("${key}_remaining", state.remainingIndices.joinToString(","))
            .putInt("${key}_last", state.lastIndex ?: -1)
            .putInt("${key}_size", state.poolSize)
            .apply()
    }

    override fun clearAll() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "hitchnav_persona_decks"
    }
}
