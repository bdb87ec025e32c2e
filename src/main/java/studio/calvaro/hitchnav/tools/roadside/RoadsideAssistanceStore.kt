/*
 * Keeps a single roadside cover profile in a one-row SQLite table and turns it into the cover
 * details shown to the user. A locked fleet configuration, when present, takes precedence over
 * that profile. All database access goes through one lazily created helper. Saving normalizes the
 * profile first and then overwrites row 1. Loading falls back to a default profile when the row is
 * missing or the read fails.
 */
package studio.calvaro.hitchnav.tools.roadside

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

object RoadsideAssistanceStore {

    private const val TAG = "RoadsideAssistanceStore"
    private const val DB_NAME = "roadside_assistance.db"
    private const val DB_VERSION = 1

    @Volatile private var dbHelper: RoadsideDbHelper? = null
    /**
     * Double-checked locking on the volatile field means concurrent first calls build only one
     * helper, and the application context keeps the helper from holding a short-lived context.
     */
    private fun db(context: Context): RoadsideDbHelper = dbHelper ?: synchronized(this) {
        dbHelper ?: RoadsideDbHelper(context.applicationContext).also { dbHelper = it }
    }

    /**
     * Any failure, such as an unopenable database, yields the default profile, so callers never
     * see an exception; a missing row also gives the default, and null text columns become empty
     * strings.
     */
    fun loadProfile(context: Context): RoadsideCoverProfile {
        return runCatching {
            db(context).readableDatabase.rawQuery(
                """
                SELECT provider_key, provider_name, phone_number, membership_number,
                       tow_vehicle_rego, van_rego, notes, updated_at
                FROM roadside_profile WHERE id = 1
                """.trimIndent(), null
            ).use { c ->
                if (c.moveToFirst()) RoadsideCoverProfile(
                    providerKey = c.getString(0).orEmpty(),
                    providerName = c.getString(1).orEmpty(),
                    phoneNumber = c.getString(2).orEmpty(),
                    membershipNumber = c.getString(3).orEmpty(),
                    towVehicleRego = c.getString(4).orEmpty(),
                    vanRego = c.getString(5).orEmpty(),
                    notes = c.getString(6).orEmpty(),
                    updatedAt = c.getLong(7)
                ) else RoadsideCoverProfile()
            }
        }.getOrDefault(RoadsideCoverProfile())
    }

    /**
     * Trims every text field except providerKey, uppercases both regos (for example " abc123 "
     * becomes "ABC123") and stamps updatedAt, so a fixed nowMs gives a reproducible result.
     */
    fun normalizeProfile(
        profile: RoadsideCoverProfile,
        nowMs: Long = System.currentTimeMillis()
    ): RoadsideCoverProfile {
        return profile.copy(
            providerName = profile.providerName.trim(),
            phoneNumber = profile.phoneNumber.trim(),
            membershipNumber = profile.membershipNumber.trim(),
            towVehicleRego = profile.towVehicleRego.trim().uppercase(),
            vanRego = profile.vanRego.trim().uppercase(),
            notes = profile.notes.trim(),
            updatedAt = nowMs
        )
    }

    /**
     * The normalized profile is returned even if the write fails; the failure is only logged, so
     * the caller cannot tell whether it was stored.
     */
    fun saveProfile(context: Context, profile: RoadsideCoverProfile): RoadsideCoverProfile {
        val normalized = normalizeProfile(profile)
        runCatching {
            saveProfileToDb(db(context).writableDatabase, normalized)
        }.onFailure { Log.w(TAG, "Failed to save roadside profile", it) }
        return normalized
    }

    /**
     * Writing the fixed id 1 with CONFLICT_REPLACE makes every save overwrite the single row
     * instead of adding one.
     */
    internal fun saveProfileToDb(wdb: SQLiteDatabase, profile: RoadsideCoverProfile) {
        val cv = ContentValues().apply {
            put("id", 1)
            put("provider_key", profile.providerKey)
            put("provider_name", profile.providerName)
            put("phone_number", profile.phoneNumber)
            put("membership_number", profile.membershipNumber)
            put("tow_vehicle_rego", profile.towVehicleRego)
            put("van_rego", profile.vanRego)
            put("notes", profile.notes)
            put("updated_at", profile.updatedAt)
        }
        wdb.insertWithOnConflict(
            "roadside_profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Runs the same query and mapping as loadProfile but on a database the caller supplies, and
     * lets exceptions propagate.
     */
    internal fun loadProfileFromDb(rdb: SQLiteDatabase): RoadsideCoverProfile {
        return rdb.rawQuery(
            """
            SELECT provider_key, provider_name, phone_number, membership_number,
                   tow_vehicle_rego, van_rego, notes, updated_at
            FROM roadside_profile WHERE id = 1
            """.trimIndent(), null
        ).use { c ->
            if (c.moveToFirst()) RoadsideCoverProfile(
                providerKey = c.getString(0).orEmpty(),
                providerName = c.getString(1).orEmpty(),
                phoneNumber = c.getString(2).orEmpty(),
                membershipNumber = c.getString(3).orEmpty(),
                towVehicleRego = c.getString(4).orEmpty(),
                vanRego = c.getString(5).orEmpty(),
                notes = c.getString(6).orEmpty(),
                updatedAt = c.getLong(7)
            ) else RoadsideCoverProfile()
        }
    }

    // ========== Fleet override ==========

    @Volatile var fleetConfigOverride: RoadsideFleetConfig? = null

    /**
     * Only a non-null override with isLocked set switches to fleet mode; an unlocked override is
     * ignored entirely.
     */
    fun resolveEffectiveCover(
        profile: RoadsideCoverProfile,
        fleetOverride: RoadsideFleetConfig? = fleetConfigOverride
    ): EffectiveRoadsideCover {
        if (fleetOverride != null && fleetOverride.isLocked) {
            // In fleet mode, the number and notes come from the fleet config, but the regos still
            // come from the profile and are not trimmed here.
            return EffectiveRoadsideCover(
                isFleetLocked = true,
                providerTitle    = fleetOverride.fleetName.ifBlank { "Fleet Roadside Support" },
                phoneNumber      = fleetOverride.breakdownPhone.trim(),
                membershipOrFleetIdLabel = "Fleet Vehicle ID",
                membershipOrFleetIdValue = fleetOverride.vehicleId.trim(),
                towVehicleRego   = profile.towVehicleRego,
                vanRego          = profile.vanRego,
                notesOrInstructions = fleetOverride.instructions.trim(),
                consumerProfile  = profile
            )
        }
        // A blank provider name is shown as a placeholder label, while the other fields are
        // trimmed from the profile.
        return EffectiveRoadsideCover(
            isFleetLocked = false,
            providerTitle    = profile.providerName.ifBlank { "Roadside Cover Not Set" },
            phoneNumber      = profile.phoneNumber.trim(),
            membershipOrFleetIdLabel = "Membership / Policy No.",
            membershipOrFleetIdValue = profile.membershipNumber.trim(),
            towVehicleRego   = profile.towVehicleRego.trim(),
            vanRego          = profile.vanRego.trim(),
            notesOrInstructions = profile.notes.trim(),
            consumerProfile  = profile
        )
    }

    /**
     * The profile is read from the database on every call, and the default override is taken from
     * fleetConfigOverride at call time.
     */
    fun resolveEffectiveCover(
        context: Context,
        fleetOverride: RoadsideFleetConfig? = fleetConfigOverride
    ): EffectiveRoadsideCover = resolveEffectiveCover(loadProfile(context), fleetOverride)

    // ========== SQLiteOpenHelper ==========

    class RoadsideDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // The CHECK on id limits the table to the single row that the store reads and writes.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS roadside_profile (
                  id INTEGER PRIMARY KEY CHECK (id = 1),
                  provider_key TEXT NOT NULL,
                  provider_name TEXT NOT NULL,
                  phone_number TEXT NOT NULL,
                  membership_number TEXT NOT NULL,
                  tow_vehicle_rego TEXT NOT NULL,
                  van_rego TEXT NOT NULL,
                  notes TEXT NOT NULL,
                  updated_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
        }
        // Does nothing, so raising DB_VERSION leaves the existing table and its data unchanged.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
