/*
 * Pairs spoken weather text with a speech priority and a dedupe key.
 */
package studio.calvaro.hitchnav.core.guardian

import studio.calvaro.hitchnav.core.voice.SpeechPriority

data class WeatherVoiceAnnouncement(
    val dedupeKey: String,
    val spokenText: String,
    val priority: SpeechPriority,
)
