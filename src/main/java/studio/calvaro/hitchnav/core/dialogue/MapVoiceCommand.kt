/*
 * Closed set of map actions a voice dialogue can issue. Every variant carries a commandId, so a
 * receiver can handle all of them through one sealed type.
 */
package studio.calvaro.hitchnav.core.dialogue

import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem

sealed interface MapVoiceCommand {
    val commandId: Long

    data class FocusCandidates(
        override val commandId: Long,
        val items: List<MapPoiItem>,
        val bannerTitle: String,
        val layer: MapLayerKind,
    ) : MapVoiceCommand

    data class RecenterGps(override val commandId: Long) : MapVoiceCommand
    data class SetSatellite(override val commandId: Long, val enabled: Boolean) : MapVoiceCommand
    data class SetThemeDusk(override val commandId: Long, val dusk: Boolean) : MapVoiceCommand
    /**
     * A null enabled leaves the target state unspecified, unlike an explicit true or false.
     */
    data class ToggleHud(override val commandId: Long, val enabled: Boolean? = null) : MapVoiceCommand
    /**
     * steps is a Double, so fractional zoom amounts fit; it defaults to one.
     */
    data class ZoomIn(override val commandId: Long, val steps: Double = 1.0) : MapVoiceCommand
    data class ZoomOut(override val commandId: Long, val steps: Double = 1.0) : MapVoiceCommand
}
