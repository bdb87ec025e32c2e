/*
 * Writes fresh fuel prices onto existing station rows in one transaction. It tries the statutory
 * id first and the raw id second. No row is ever inserted, so an entry that matches neither id is
 * dropped.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Update price columns only, by station `id` (`fuel-live-statutory-<id>`), falling back to the
 * raw entry id when no statutory row matches. Name, brand and location columns are left untouched.
 */
internal suspend fun FuelRepository.applyNationwidePrices(entries: List<NationwidePriceEntry>, nowMs: Long) {
    if (entries.isEmpty()) return
    appDatabase.seedIfNeeded()
    val d = appDatabase.openWritable()
    d.beginTransaction()
    try {
        val updById = d.compileStatement(
            "UPDATE fuel_stations SET " +
                "price_diesel = ?, price_premium_diesel = ?, price_unleaded_91 = ?, " +
                "price_e10 = ?, price_premium_95 = ?, price_premium_98 = ?, price_lpg = ?, " +
                "updated_at = ? WHERE id = ?",
        )
        try {
            for (e in entries) {
                // A feed timestamp of zero or less falls back to nowMs, so updatedAt 0 stamps the row
                // with the call time.
                val cycleTs = if (e.updatedAt > 0L) e.updatedAt else nowMs
                updById.clearBindings()
                // bindGrades fills slots 1 to 7, which is why updated_at is bound at 8 and the id at
                // 9.
                bindGrades(updById, 1, e.prices)
                updById.bindLong(8, cycleTs)
                updById.bindString(9, "fuel-live-statutory-${e.id}")
                // Zero rows changed means there is no statutory row, so all bindings are cleared and
                // rebound for the raw id.
                if (updById.executeUpdateDelete() == 0) {
                    updById.clearBindings()
                    bindGrades(updById, 1, e.prices)
                    updById.bindLong(8, cycleTs)
                    updById.bindString(9, e.id)
                    updById.executeUpdateDelete()
                }
            }
        } finally {
            updById.close()
        }
        d.setTransactionSuccessful()
    } finally {
        d.endTransaction()
    }
}
