/*
 * Converts a garage vehicle to and from one flat JSON object. toJson writes the vehicle fields and
 * every RigProfile field side by side, enums by name, with an optional nested dimension spec.
 * fromJson starts from the preset's default RigProfile and overlays whichever keys are present, so
 * partial objects still load. When a nested spec is present, the rebuilt rig is finally passed
 * through RigDimensionCalculator.
 */
package studio.calvaro.hitchnav.core.data

import java.util.UUID
import org.json.JSONObject

/**
 * One saved vehicle: rigProfile carries its driving specs, and id is what
 * GarageState.activeVehicleId matches against.
 */
data class GarageVehicle(
    val id: String = UUID.randomUUID().toString(),
    val nickname: String,
    val regoPlate: String = "",
    val regoState: String = "QLD",
    val category: GarageCategory = GarageCategory.DAILY_RUNABOUT,
    val rigProfile: RigProfile,
    val isDefault: Boolean = false,
    val isFleetLocked: Boolean = false,
) {
    /**
     * Enums go out as name strings so fromJson can map them back by name. org.json's put throws
     * JSONException on NaN or infinite doubles, so every Double field must be finite.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("nickname", nickname)
        put("regoPlate", regoPlate)
        put("regoState", regoState)
        put("category", category.name)
        put("preset", rigProfile.preset.name)
        put("rigType", rigProfile.rigType.name)
        put("fuelType", rigProfile.fuelType.name)
        put("powertrainType", rigProfile.powertrainType.name)
        put("fuelTankCapacityLitres", rigProfile.fuelTankCapacityLitres)
        put("batteryCapacityKwh", rigProfile.batteryCapacityKwh)
        put("estimatedL100km", rigProfile.estimatedL100km)
        // A null secondary fuel is written as an empty string, which fromJson's blank check turns
        // back into null.
        put("secondaryFuelType", rigProfile.secondaryFuelType?.name ?: "")
        put("gvmUpgradeInstalled", rigProfile.gvmUpgradeInstalled)
        put("heavyDutySuspensionFitted", rigProfile.heavyDutySuspensionFitted)
        put("heavyDutyTowbarFitted", rigProfile.heavyDutyTowbarFitted)
        put("engineSwapDescription", rigProfile.engineSwapDescription)
        put("vehicleModelName", rigProfile.vehicleModelName)
        put("caravanModelName", rigProfile.caravanModelName)
        put("rigHeightMeters", rigProfile.rigHeightMeters)
        put("rigLengthMeters", rigProfile.rigLengthMeters)
        put("combinedWidthMeters", rigProfile.combinedWidthMeters)
        put("vehicleGvmKg", rigProfile.vehicleGvmKg)
        put("caravanAtmKg", rigProfile.caravanAtmKg)
        put("gcmKg", rigProfile.gcmKg)
        put("isUnhitchedSolo", rigProfile.isUnhitchedSolo)
        put("soloVehicleHeightMeters", rigProfile.soloVehicleHeightMeters)
        put("soloVehicleLengthMeters", rigProfile.soloVehicleLengthMeters)
        put("isDrivingToadSolo", rigProfile.isDrivingToadSolo)
        put("toadModelName", rigProfile.toadModelName)
        put("toadHeightMeters", rigProfile.toadHeightMeters)
        put("toadLengthMeters", rigProfile.toadLengthMeters)
        put("specSource", rigProfile.specSource.name)
        put("dimensionsConfirmedByUser", rigProfile.dimensionsConfirmedByUser)
        // The key is left out when there is no spec, and fromJson's optJSONObject then yields
        // null.
        rigProfile.dimensionSpec?.let { put("dimensionSpec", it.toJson()) }
        put("isDefault", isDefault)
        put("isFleetLocked", isFleetLocked)
    }

    companion object {
        /**
         * Missing keys fall back to the preset default, except for the model names (empty), the
         * two solo flags (false), the secondary fuel (none) and the vehicle-level fields, which
         * use fixed literals.
         */
        fun fromJson(obj: JSONObject): GarageVehicle {
            val preset = RigPreset.fromName(obj.optString("preset", "CARAVAN_4WD"))
            val base = RigProfile.defaultForPreset(preset)
            // valueOf throws on an unknown name and runCatching catches it, so a stored rigType of
            // "BOGUS" yields base.rigType.
            val rigType = runCatching {
                RigType.valueOf(obj.optString("rigType", base.rigType.name))
            }.getOrDefault(base.rigType)
            // A missing or unknown category becomes TOURING_RIG here, unlike the constructor's
            // DAILY_RUNABOUT default.
            val category = runCatching {
                GarageCategory.valueOf(obj.optString("category", "TOURING_RIG"))
            }.getOrDefault(GarageCategory.TOURING_RIG)
            val dimensionSpec = obj.optJSONObject("dimensionSpec")?.let { GarageVehicleSpec.fromJson(it) }
            // An explicit specSource key wins, otherwise the nested spec's own source is used, and
            // with neither it is CATALOG. The confirmed flag below follows the same order and ends
            // at false.
            val specSource = RigSpecSource.fromName(
                obj.optString("specSource", dimensionSpec?.specSource?.name ?: "CATALOG"),
            )
            val confirmed = obj.optBoolean(
                "dimensionsConfirmedByUser",
                dimensionSpec?.dimensionsConfirmedByUser ?: false,
            )
            // Built with copy on the preset defaults, so any RigProfile field not listed here
            // keeps the preset's value.
            val rig = base.copy(
                rigType = rigType,
                fuelType = FuelType.fromName(obj.optString("fuelType", base.fuelType.name)),
                powertrainType = PowertrainType.fromName(obj.optString("powertrainType", base.powertrainType.name)),
                fuelTankCapacityLitres = obj.optDouble("fuelTankCapacityLitres", base.fuelTankCapacityLitres),
                batteryCapacityKwh = obj.optDouble("batteryCapacityKwh", base.batteryCapacityKwh),
                estimatedL100km = obj.optDouble("estimatedL100km", base.estimatedL100km),
                secondaryFuelType = obj.optString("secondaryFuelType", "").takeIf { it.isNotBlank() }
                    ?.let { FuelType.fromName(it) },
                gvmUpgradeInstalled = obj.optBoolean("gvmUpgradeInstalled", base.gvmUpgradeInstalled),
                heavyDutySuspensionFitted = obj.optBoolean("heavyDutySuspensionFitted", base.heavyDutySuspensionFitted),
                heavyDutyTowbarFitted = obj.optBoolean("heavyDutyTowbarFitted", base.heavyDutyTowbarFitted),
                engineSwapDescription = obj.optString("engineSwapDescription", base.engineSwapDescription),
                vehicleModelName = obj.optString("vehicleModelName", ""),
                caravanModelName = obj.optString("caravanModelName", ""),
                rigHeightMeters = obj.optDouble("rigHeightMeters", base.rigHeightMeters),
                rigLengthMeters = obj.optDouble("rigLengthMeters", base.rigLengthMeters),
                combinedWidthMeters = obj.optDouble("combinedWidthMeters", base.combinedWidthMeters),
                vehicleGvmKg = obj.optDouble("vehicleGvmKg", base.vehicleGvmKg),
                caravanAtmKg = obj.optDouble("caravanAtmKg", base.caravanAtmKg),
                gcmKg = obj.optDouble("gcmKg", base.gcmKg),
                isUnhitchedSolo = obj.optBoolean("isUnhitchedSolo", false),
                soloVehicleHeightMeters = obj.optDouble("soloVehicleHeightMeters", base.soloVehicleHeightMeters),
                soloVehicleLengthMeters = obj.optDouble("soloVehicleLengthMeters", base.soloVehicleLengthMeters),
                isDrivingToadSolo = obj.optBoolean("isDrivingToadSolo", false),
                toadModelName = obj.optString("toadModelName", base.toadModelName),
                toadHeightMeters = obj.optDouble("toadHeightMeters", base.toadHeightMeters),
                toadLengthMeters = obj.optDouble("toadLengthMeters", base.toadLengthMeters),
                specSource = specSource,
                dimensionsConfirmedByUser = confirmed,
                dimensionSpec = dimensionSpec,
            )
            // This step runs after all flat fields are read because the calculator receives the
            // assembled rig together with the spec. Its result replaces rig, and without a spec
            // rig is used as is.
            val finalRig = dimensionSpec?.let { spec ->
                RigDimensionCalculator.applyToRigProfile(rig, spec)
            } ?: rig
            // A missing id gets a new random UUID on every parse, so reading the same id-less
            // object twice gives two different ids.
            return GarageVehicle(
                id = obj.optString("id", UUID.randomUUID().toString()),
                nickname = obj.optString("nickname", "My Vehicle"),
                regoPlate = obj.optString("regoPlate", ""),
                regoState = obj.optString("regoState", "QLD"),
                category = category,
                rigProfile = finalRig,
                isDefault = obj.optBoolean("isDefault", false),
                isFleetLocked = obj.optBoolean("isFleetLocked", false),
            )
        }
    }
}
