/*
 * Holds the BCP-47 tag for voice output in one process-wide volatile field, so every thread reads
 * the latest value. Only reset restores the default.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Thread-safe holder for the currently active BCP-47 locale tag used for voice output.
 *
 * Defaults to `"en-AU"`.
 */
object ActiveVoiceLocaleProvider {
    const val DEFAULT_LOCALE: String = "en-AU"

    @Volatile
    private var activeLocaleTag: String = DEFAULT_LOCALE

    fun current(): String = activeLocaleTag

    fun setLocale(bcp47Tag: String?) {
        val trimmed = bcp47Tag?.trim().orEmpty()
        // Null, empty or whitespace-only input is ignored and the previous tag stays active.
        if (trimmed.isNotEmpty()) activeLocaleTag = trimmed
    }

    fun reset() {
        activeLocaleTag = DEFAULT_LOCALE
    }
}
