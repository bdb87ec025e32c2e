/*
 * Stores one RigProfile as separate keys in a single private shared-preferences file and reads it
 * back. save writes every field in one editor batch, and loadIfSaved rebuilds the profile by
 * laying stored values over the defaults of the stored preset. load adds a fixed fallback when
 * nothing is saved, and clear empties the file. The key strings in save and loadIfSaved must stay
 * paired, because a key renamed on only one side is read back as the preset default. Height and
 * length are clamped on both write and read, so an out-of-range value never comes back.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context

/** Persists the rig setup in shared preferences. */
object RigProfileStorage {

    /**
     * clear wipes every key in this file, so anything else stored under this name is lost as well.
     */
    const val PREFS_NAME = "hitchnav_prefs"

    /**
     * Returns null only when rig_preset is absent, which lets callers tell a never-saved rig from
     * a saved one. Any other missing key falls back to that preset's default value, so a profile
     * saved before a key existed still loads.
     */
    fun loadIfSaved(context: Context): RigProfile? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.contains("rig_preset")) return null
        // The fallback name only applies if the stored value is null, since the key was just
        // checked to exist.
        val preset = RigPreset.fromName(prefs.getString("rig_preset", RigPreset.CARAVAN_4WD.name))
        // Defaults come from the stored preset, not a fixed one, so missing fields stay consistent
        // with the saved preset.
        val defaults = RigProfile.defaultForPreset(preset)
        // Values are stored as floats, so doubles lose precision on the round trip. Height is
        // clamped to 1.4–4.6 m and length to 3.5–26.0 m, so a stored 5.0 m height reads back as
        // 4.6 m. A blank secondary fuel string, which is how save records null, becomes null
        // again. Model names default to blank rather than preset values, and both solo flags
        // default to false.
        return defaults.copy(
            vehicleGvmKg = prefs.getFloat("rig_gvm", defaults.vehicleGvmKg.toFloat()).toDouble(),
            caravanAtmKg = prefs.getFloat("rig_atm", defaults.caravanAtmKg.toFloat()).toDouble(),
            rigType = runCatching {
                // valueOf throws on a name with no matching constant, and runCatching turns that
                // into the preset's rigType instead of a crash.
                RigType.valueOf(
                    prefs.getString("rig_type", defaults.rigType.name)
                        ?: defaults.rigType.name,
                )
            }.getOrDefault(defaults.rigType),
            wdhInstalled = prefs.getBoolean("rig_wdh", defaults.wdhInstalled),
            isOffroadCapable = prefs.getBoolean("rig_offroad", defaults.isOffroadCapable),
            rigHeightMeters = prefs
                .getFloat("total_roof_height_m", defaults.rigHeightMeters.toFloat())
                .toDouble()
                .coerceIn(1.4, 4.6),
            rigLengthMeters = prefs
                .getFloat("total_rig_length_m", defaults.rigLengthMeters.toFloat())
                .toDouble()
                .coerceIn(3.5, 26.0),
            combinedWidthMeters = prefs
                .getFloat("rig_combined_width_m", defaults.combinedWidthMeters.toFloat())
                .toDouble(),
            fuelType = FuelType.fromName(
                prefs.getString("rig_fuel_type", defaults.fuelType.name),
            ),
            powertrainType = PowertrainType.fromName(
                prefs.getString("rig_powertrain_type", defaults.powertrainType.name),
            ),
            fuelTankCapacityLitres = prefs
                .getFloat("rig_fuel_tank_l", defaults.fuelTankCapacityLitres.toFloat())
                .toDouble(),
            batteryCapacityKwh = prefs
                .getFloat("rig_battery_kwh", defaults.batteryCapacityKwh.toFloat())
                .toDouble(),
            estimatedL100km = prefs
                .getFloat("rig_estimated_l100km", defaults.estimatedL100km.toFloat())
                .toDouble(),
            secondaryFuelType = prefs
                .getString("rig_secondary_fuel_type", null)
                ?.takeIf { it.isNotBlank() }
                ?.let { FuelType.fromName(it) },
            gvmUpgradeInstalled = prefs.getBoolean(
                "rig_gvm_upgrade",
                defaults.gvmUpgradeInstalled,
            ),
            heavyDutySuspensionFitted = prefs.getBoolean(
                "rig_hd_suspension",
                defaults.heavyDutySuspensionFitted,
            ),
            heavyDutyTowbarFitted = prefs.getBoolean(
                "rig_hd_towbar",
                defaults.heavyDutyTowbarFitted,
            ),
            engineSwapDescription = prefs.getString(
                "rig_engine_swap_desc",
                defaults.engineSwapDescription,
            ) ?: "",
            vehicleModelName = prefs.getString("rig_vehicle_model_name", "") ?: "",
            caravanModelName = prefs.getString("rig_caravan_model_name", "") ?: "",
            isUnhitchedSolo = prefs.getBoolean("rig_unhitched_solo", false),
            soloVehicleHeightMeters = prefs
                .getFloat("solo_vehicle_height_m", defaults.soloVehicleHeightMeters.toFloat())
                .toDouble(),
            soloVehicleLengthMeters = prefs
                .getFloat("solo_vehicle_length_m", defaults.soloVehicleLengthMeters.toFloat())
                .toDouble(),
            isDrivingToadSolo = prefs.getBoolean("rig_driving_toad_solo", false),
            toadModelName = prefs.getString(
                "rig_toad_model_name",
                defaults.toadModelName,
            ) ?: defaults.toadModelName,
            toadHeightMeters = prefs
                .getFloat("toad_height_m", defaults.toadHeightMeters.toFloat())
                .toDouble(),
            toadLengthMeters = prefs
                .getFloat("toad_length_m", defaults.toadLengthMeters.toFloat())
                .toDouble(),
        )
    }

    /**
     * Never returns null. The CARAVAN_4WD fallback is not written, so loadIfSaved keeps returning
     * null until save runs.
     */
    fun load(context: Context): RigProfile =
        loadIfSaved(context) ?: RigProfile.defaultForPreset(RigPreset.CARAVAN_4WD)

    fun save(context: Context, rig: RigProfile) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // All keys go into one editor. apply updates the in-memory prefs at once but writes to
        // disk in the background without reporting failure. rig_preset is always written, and that
        // key marks the profile as saved.
        prefs.edit()
            .putString("rig_preset", rig.preset.name)
            .putString("rig_type", rig.rigType.name)
            .putFloat("rig_gvm", rig.vehicleGvmKg.toFloat())
            .putFloat("rig_atm", rig.caravanAtmKg.toFloat())
            .putBoolean("rig_wdh", rig.wdhInstalled)
            .putBoolean("rig_offroad", rig.isOffroadCapable)
            .putFloat("total_roof_height_m", rig.rigHeightMeters.coerceIn(1.4, 4.6).toFloat())
            .putFloat("total_rig_length_m", rig.rigLengthMeters.coerceIn(3.5, 26.0).toFloat())
            .putFloat("rig_combined_width_m", rig.combinedWidthMeters.toFloat())
            .putString("rig_fuel_type", rig.fuelType.name)
            .putString("rig_powertrain_type", rig.powertrainType.name)
            .putFloat("rig_fuel_tank_l", rig.fuelTankCapacityLitres.toFloat())
            .putFloat("rig_battery_kwh", rig.batteryCapacityKwh.toFloat())
            .putFloat("rig_estimated_l100km", rig.estimatedL100km.toFloat())
            .putString(
                "rig_secondary_fuel_type",
                rig.secondaryFuelType?.name ?: "",
            )
            .putBoolean("rig_gvm_upgrade", rig.gvmUpgradeInstalled)
            .putBoolean("rig_hd_suspension", rig.heavyDutySuspensionFitted)
            .putBoolean("rig_hd_towbar", rig.heavyDutyTowbarFitted)
            .putString("rig_engine_swap_desc", rig.engineSwapDescription)
            .putString("rig_vehicle_model_name", rig.vehicleModelName)
            .putString("rig_caravan_model_name", rig.caravanModelName)
            .putBoolean("rig_unhitched_solo", rig.isUnhitchedSolo)
            .putFloat("solo_vehicle_height_m", rig.soloVehicleHeightMeters.toFloat())
            .putFloat("solo_vehicle_length_m", rig.soloVehicleLengthMeters.toFloat())
            .putBoolean("rig_driving_toad_solo", rig.isDrivingToadSolo)
            .putString("rig_toad_model_name", rig.toadModelName)
            .putFloat("toad_height_m", rig.toadHeightMeters.toFloat())
            .putFloat("toad_length_m", rig.toadLengthMeters.toFloat())
            .apply()
    }

    /**
     * Removes all keys, so afterwards loadIfSaved returns null and load returns the CARAVAN_4WD
     * defaults.
     */
    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
