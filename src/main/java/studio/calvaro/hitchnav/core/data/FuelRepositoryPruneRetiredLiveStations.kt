/*
 * Builds a latitude and longitude bounding box and a time cutoff, then runs one DELETE. Its
 * placeholders follow the args order: four box edges, then the cutoff, then each kept id.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.math.cos

/**
 * Delete stations inside a bbox of [radiusKm] around [centerLat],[centerLon] whose ids are not in
 * [keepIds] and that are older than a three-day cutoff. The delete statement comes from
 * [FuelStationRebrandSync.buildPruneSql].
 */
internal suspend fun FuelRepository.pruneRetiredLiveStations(
    keepIds: Collection<String>,
    centerLat: Double,
    centerLon: Double,
    radiusKm: Double,
    nowMs: Long,
) {
    // An empty keep set or a non-finite centre does nothing.
    if (keepIds.isEmpty()) return
    if (!centerLat.isFinite() || !centerLon.isFinite()) return
    appDatabase.seedIfNeeded()
    // Degrees of latitude per km; longitude margin widened by 1/cos(lat), capped near the poles.
    val latMargin = radiusKm / 111.32
    // For example, radiusKm 10 gives a latMargin of about 0.090°, and at latitude 60 a lonMargin
    // of about 0.180°. The 0.25 floor caps lonMargin at four times latMargin.
    val lonMargin = latMargin / cos(Math.toRadians(centerLat)).coerceAtLeast(0.25)
    val cutoff = nowMs - 259_200_000L
    val keep = keepIds.toList()
    val args = ArrayList<Any>(keep.size + 5)
    args.add(centerLat - latMargin)
    args.add(centerLat + latMargin)
    args.add(centerLon - lonMargin)
    args.add(centerLon + lonMargin)
    args.add(cutoff)
    args.addAll(keep)
    val sql = FuelStationRebrandSync.buildPruneSql(keep.size)
    appDatabase.openWritable().execSQL(sql, args.toTypedArray())
}
