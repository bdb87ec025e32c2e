/*
 * Merges a nationwide station directory into fuel_stations in one transaction, touching identity
 * and location columns but never prices. Each entry is matched by its statutory id first, then by
 * adopting a single nearby bundled row, and otherwise is inserted as a new row without prices.
 * Every statutory id seen is collected and passed to pruneRetiredStatutoryIds, but only when
 * FuelStationRebrandSync.shouldPruneNationwideDirectory accepts the entry count and sanityFloor.
 * Any exception skips setTransactionSuccessful, so endTransaction rolls back the whole batch.
 */
package studio.calvaro.hitchnav.core.data

internal suspend fun FuelRepository.mergeNationwideDirectory(entries: List<NationwideDirectoryEntry>, sanityFloor: Int = 1000) {
    if (entries.isEmpty()) return
    appDatabase.seedIfNeeded()
    val d = appDatabase.openWritable()
    d.beginTransaction()
    try {
        // Blank strings bind as NULL through NULLIF and keep the stored text, and the two CASE
        // flags decide whether coordinates are overwritten.
        val updById = d.compileStatement(
            "UPDATE fuel_stations SET " +
                "name = COALESCE(NULLIF(?, ''), name), " +
                "brand = COALESCE(NULLIF(?, ''), brand), " +
                "town = COALESCE(NULLIF(?, ''), town), " +
                "address = COALESCE(NULLIF(?, ''), address), " +
                "state = COALESCE(NULLIF(?, ''), state), " +
                "latitude = CASE WHEN ? = 1 THEN ? ELSE latitude END, " +
                "longitude = CASE WHEN ? = 1 THEN ? ELSE longitude END " +
                "WHERE id = ?",
        )
        // This is the same update plus an id rewrite, so the bundled row is renamed in place
        // rather than duplicated.
        val updRebrandById = d.compileStatement(
            "UPDATE fuel_stations SET " +
                "id = ?, " +
                "name = COALESCE(NULLIF(?, ''), name), " +
                "brand = COALESCE(NULLIF(?, ''), brand), " +
                "town = COALESCE(NULLIF(?, ''), town), " +
                "address = COALESCE(NULLIF(?, ''), address), " +
                "state = COALESCE(NULLIF(?, ''), state), " +
                "latitude = CASE WHEN ? = 1 THEN ? ELSE latitude END, " +
                "longitude = CASE WHEN ? = 1 THEN ? ELSE longitude END " +
                "WHERE id = ?",
        )
        // New rows start with every facility flag and verified flag at 0, every price NULL and
        // updated_at 0.
        val insNew = d.compileStatement(
            "INSERT OR IGNORE INTO fuel_stations" +
                "(id,name,brand,town,address,state,latitude,longitude," +
                "has_caravan_access,caravan_access_verified,has_high_flow_diesel,hf_diesel_verified,has_toilets,toilets_verified," +
                "price_diesel,price_premium_diesel,price_unleaded_91,price_e10,price_premium_95,price_premium_98,price_lpg,updated_at) " +
                "VALUES(?,?,?,?,?,?,?,?,0,0,0,0,0,0,NULL,NULL,NULL,NULL,NULL,NULL,NULL,0)",
        )
        val livePruneIds = HashSet<String>(entries.size * 2)
        try {
            for (e in entries) {
                val id = "fuel-live-statutory-${e.id}"
                livePruneIds += id
                // Non-finite coordinates or the exact pair (0.0, 0.0) count as missing, so such
                // entries never overwrite stored coordinates and are never matched for a rebrand.
                val hasCoords = e.latitude.isFinite() && e.longitude.isFinite() &&
                    !(e.latitude == 0.0 && e.longitude == 0.0)
                updById.clearBindings()
                // bindDirectoryIdentity fills slots 1 to 9 (five strings, then a flag and value for
                // each coordinate), which is why the id goes to slot 10.
                bindDirectoryIdentity(updById, 1, e, hasCoords)
                updById.bindString(10, id)
                if (updById.executeUpdateDelete() > 0) continue

                // Rebrand merge: a curated bundled row already sits at this site → adopt its id.
                val rebrand = if (hasCoords) {
                    val rows = readBundledCandidatesNear(d, e.latitude, e.longitude)
                    FuelStationRebrandSync.pickSingleNearestBundled(e.latitude, e.longitude, rows)
                } else {
                    null
                }
                if (rebrand != null) {
                    updRebrandById.clearBindings()
                    updRebrandById.bindString(1, id)
                    // Starting at slot 2 shifts every binding by one, so the old bundled id lands
                    // in slot 11.
                    bindDirectoryIdentity(updRebrandById, 2, e, hasCoords)
                    // If this renames nothing, control falls through to the insert.
                    updRebrandById.bindString(11, rebrand.id)
                    if (updRebrandById.executeUpdateDelete() > 0) {
                        // User overrides follow the renamed row inside the same transaction. For
                        // example, station fuel-live-statutory-42 gives override ids of the form
                        // fpo_fuel-live-statutory-42_<fuel_type>.
                        d.execSQL(
                            "UPDATE fuel_price_overrides SET id = 'fpo_' || ? || '_' || fuel_type, station_id = ? WHERE station_id = ?",
                            arrayOf<Any>(id, id, rebrand.id),
                        )
                        d.execSQL("UPDATE poi_overrides SET poi_id = ? WHERE poi_id = ?", arrayOf<Any>(id, rebrand.id))
                        continue
                    }
                }

                insNew.clearBindings()
                insNew.bindString(1, id)
                insNew.bindString(2, e.name)
                insNew.bindString(3, e.brand)
                insNew.bindString(4, e.town)
                insNew.bindString(5, e.address)
                insNew.bindString(6, e.state)
                // Entries without usable coordinates are stored at 0.0, 0.0.
                insNew.bindDouble(7, if (hasCoords) e.latitude else 0.0)
                insNew.bindDouble(8, if (hasCoords) e.longitude else 0.0)
                insNew.executeInsert()
            }
            if (FuelStationRebrandSync.shouldPruneNationwideDirectory(entries.size, sanityFloor)) {
                pruneRetiredStatutoryIds(d, livePruneIds)
            }
        } finally {
            updById.close()
            updRebrandById.close()
            insNew.close()
        }
        d.setTransactionSuccessful()
    } finally {
        d.endTransaction()
    }
}
