/*
 * Applies a live price snapshot to fuel_stations, writing identity, location and prices together.
 * Three statements are compiled once per call and reused for every record, and each is cleared
 * before rebinding so no value leaks from the previous record. A record tries its own id first,
 * then a single nearby bundled row, and only then an insert. An exception anywhere skips
 * setTransactionSuccessful, so endTransaction discards the whole batch.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Upsert `fuel_stations` rows from a live price snapshot in one transaction.
 *
 * Path 1: `UPDATE … WHERE id = ?` (stable composite id).
 * Path 2: id missed → if [FuelStationRebrandSync.pickSingleNearestBundled] finds a bundled row
 *   near the site, that row is renamed to the record's id and updated in place.
 * Otherwise the record is inserted (or replaces an existing row).
 * After a successful rebrand merge, fuel_price_overrides.id/station_id and poi_overrides.poi_id are
 * rewritten in the same transaction.
 *
 * Blank feed strings must not clobber stored text (COALESCE …, NULLIF(?, '')); on update a null
 * price keeps the stored one; coordinates are written only when finite and not both zero.
 */
internal suspend fun FuelRepository.upsertLiveStationPrices(liveRecords: List<FuelStationRecord>, nowMs: Long) {
    if (liveRecords.isEmpty()) return
    appDatabase.seedIfNeeded()
    val d = appDatabase.openWritable()
    d.beginTransaction()
    try {
        // This is the shared tail of both updates: seven price slots where a NULL keeps the stored
        // price, followed by updated_at.
        val updShared = "price_diesel = COALESCE(?, price_diesel), " +
            "price_premium_diesel = COALESCE(?, price_premium_diesel), " +
            "price_unleaded_91 = COALESCE(?, price_unleaded_91), " +
            "price_e10 = COALESCE(?, price_e10), " +
            "price_premium_95 = COALESCE(?, price_premium_95), " +
            "price_premium_98 = COALESCE(?, price_premium_98), " +
            "price_lpg = COALESCE(?, price_lpg), " +
            "updated_at = ?"
        val updExisting = d.compileStatement(
            "UPDATE fuel_stations SET " +
                "name = COALESCE(NULLIF(?, ''), name), brand = COALESCE(NULLIF(?, ''), brand), " +
                "town = COALESCE(NULLIF(?, ''), town), address = COALESCE(NULLIF(?, ''), address), " +
                "state = COALESCE(NULLIF(?, ''), state), " +
                "latitude = CASE WHEN ? = 1 THEN ? ELSE latitude END, " +
                "longitude = CASE WHEN ? = 1 THEN ? ELSE longitude END, " +
                "$updShared WHERE id = ?",
        )
        val updRebrandById = d.compileStatement(
            "UPDATE fuel_stations SET " +
                "id = ?, " +
                "name = COALESCE(NULLIF(?, ''), name), brand = COALESCE(NULLIF(?, ''), brand), " +
                "town = COALESCE(NULLIF(?, ''), town), address = COALESCE(NULLIF(?, ''), address), " +
                "state = COALESCE(NULLIF(?, ''), state), " +
                "latitude = CASE WHEN ? = 1 THEN ? ELSE latitude END, " +
                "longitude = CASE WHEN ? = 1 THEN ? ELSE longitude END, " +
                "$updShared WHERE id = ?",
        )
        // The verified flags are not in this column list, so this insert does not set them.
        val ins = d.compileStatement(
            "INSERT OR REPLACE INTO fuel_stations" +
                "(id,name,brand,town,address,state,latitude,longitude,has_caravan_access,has_high_flow_diesel,has_toilets,price_diesel," +
                "price_premium_diesel,price_unleaded_91,price_e10,price_premium_95,price_premium_98,price_lpg,updated_at) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        )
        try {
            for (r in liveRecords) {
                // Non-finite coordinates or exactly (0.0, 0.0) count as missing. This protects
                // stored coordinates and also skips rebrand matching.
                val hasCoords = r.latitude.isFinite() && r.longitude.isFinite() &&
                    !(r.latitude == 0.0 && r.longitude == 0.0)
                updExisting.clearBindings()
                // bindIdentityAndPrices fills slots 1 to 17 and leaves 18 for the id. The slots are
                // five strings, two coordinate flag and value pairs, seven prices, and updated_at
                // taken from nowMs.
                bindIdentityAndPrices(updExisting, 1, r, hasCoords, nowMs)
                updExisting.bindString(18, r.id)
                if (updExisting.executeUpdateDelete() > 0) continue

                val rebrand = if (hasCoords) {
                    // Only bundled rows near the site are read, and a null pick sends the record
                    // straight to the insert.
                    val rows = readBundledCandidatesNear(d, r.latitude, r.longitude)
                    FuelStationRebrandSync.pickSingleNearestBundled(r.latitude, r.longitude, rows)
                } else {
                    null
                }
                if (rebrand != null) {
                    updRebrandById.clearBindings()
                    updRebrandById.bindString(1, r.id)
                    // Starting at slot 2 shifts every binding by one, so the old bundled id lands
                    // in slot 19.
                    bindIdentityAndPrices(updRebrandById, 2, r, hasCoords, nowMs)
                    updRebrandById.bindString(19, rebrand.id)
                    // A zero count here, for example when the bundled row is already gone, also
                    // falls through to the insert.
                    if (updRebrandById.executeUpdateDelete() > 0) {
                        // An override for fuel type <t> is re-keyed to fpo_<record id>_<t> and
                        // pointed at the new station id.
                        d.execSQL(
                            "UPDATE fuel_price_overrides SET id = 'fpo_' || ? || '_' || fuel_type, station_id = ? WHERE station_id = ?",
                            arrayOf(r.id, r.id, rebrand.id),
                        )
                        d.execSQL(
                            "UPDATE poi_overrides SET poi_id = ? WHERE poi_id = ?",
                            arrayOf(r.id, rebrand.id),
                        )
                        continue
                    }
                }

                ins.clearBindings()
                ins.bindString(1, r.id); ins.bindString(2, r.name); ins.bindString(3, r.brand); ins.bindString(4, r.town); ins.bindString(5, r.address)
                ins.bindString(6, r.state); ins.bindDouble(7, if (hasCoords) r.latitude else 0.0); ins.bindDouble(8, if (hasCoords) r.longitude else 0.0)
                // Facility flags are stored as 1 or 0 from the record's booleans.
                ins.bindLong(9, if (r.hasCaravanAccess) 1 else 0); ins.bindLong(10, if (r.hasHighFlowDiesel) 1 else 0); ins.bindLong(11, if (r.hasToilets) 1 else 0)
                bindOptTo(ins, 12, r.priceDiesel); bindOptTo(ins, 13, r.pricePremiumDiesel); bindOptTo(ins, 14, r.priceUnleaded91)
                bindOptTo(ins, 15, r.priceE10); bindOptTo(ins, 16, r.pricePremium95); bindOptTo(ins, 17, r.pricePremium98)
                // New rows are stamped with nowMs, the same time the update paths write.
                bindOptTo(ins, 18, r.priceLpg); ins.bindLong(19, nowMs)
                // The id update has already missed, so OR REPLACE only matters if another unique
                // constraint conflicts. In that case SQLite deletes the conflicting row before
                // inserting.
                ins.executeInsert()
            }
        } finally {
            updExisting.close()
            updRebrandById.close()
            ins.close()
        }
        d.setTransactionSuccessful()
    } finally {
        d.endTransaction()
    }
}
