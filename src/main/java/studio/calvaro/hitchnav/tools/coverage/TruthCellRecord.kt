package studio.calvaro.hitchnav.tools.coverage

import studio.calvaro.hitchnav.core.data.MobileCarrier

/**
 * Zeile einer Coverage-Truth-Zelle: Zähler erfolgreicher ([okHits]) und
 * abgebrochener ([dropHits]) Beobachtungen je Carrier und Rasterzelle ([gx], [gy]).
 */
data class TruthCellRecord(
    val carrier: MobileCarrier,
    val extAntenna: Int,
    val gx: Int,
    val gy: Int,
    val namcFlag: Int,
    val okHits: Int,
    val dropHits: Int,
    val updatedAt: Long,
)
