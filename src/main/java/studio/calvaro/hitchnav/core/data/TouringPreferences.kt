/*
 * Keeps the touring settings in a key-value store and mirrors them in a StateFlow for observers.
 * Every setter writes the store first and then replaces the flow's value with a modified copy, so
 * an emitted value has already been written. load builds the initial state once from stored
 * values, clamping or repairing each one to the same ranges the setters enforce. Fill-ups and
 * manual fuel levels are written at once, but GPS fuel burn updates the flow on every accepted fix
 * and reaches the store only in batches, so flushPendingFuelBurn must run before shutdown to keep
 * the stored level current.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists touring settings: camp-fee filters, overnight camp prompts, the stop-driving cutoff,
 * fuel level and calibration, and the route briefing mode.
 */
class TouringPreferences(
    private val store: TouringKeyValueStore,
) {
    /**
     * Backs the class with SharedPrefsTouringStore under PREFS_NAME.
     */
    constructor(context: Context) : this(
        SharedPrefsTouringStore(
            context,
            PREFS_NAME,
        ),
    )

    /**
     * Read once at construction; later writes to the store by other code are not picked up by the
     * flow.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<TouringSettings> = _settings.asStateFlow()

    /**
     * The previous GPS fix is held only in memory, so after construction the first fix only seeds
     * these fields and burns no fuel.
     */
    private var lastGpsLat: Double? = null
    private var lastGpsLon: Double? = null
    private var lastGpsTimestampMs: Long = 0L
    /**
     * Accepted kilometres already applied to the flow but not yet written; flushPendingFuelBurn
     * resets it to zero.
     */
    private var unpersistedBurnKm: Double = 0.0

    /**
     * The transform receives the current preferences and returns the next ones.
     */
    fun updateCampFees(transform: (CampFeePreferences) -> CampFeePreferences) {
        val current = _settings.value.campFees
        // A result that allows no fee type at all is ignored; the current preferences are kept.
        val next = transform(current).let { prefs ->
            if (!prefs.allowFree && !prefs.allowDonation && !prefs.allowPaid) {
                current
            } else {
                prefs
            }
        }
        // All four flags are written on every call, even when the transform changed none of them.
        store.putBoolean(KEY_CAMP_FREE, next.allowFree)
        store.putBoolean(KEY_CAMP_DONATION, next.allowDonation)
        store.putBoolean(KEY_CAMP_PAID, next.allowPaid)
        store.putBoolean(KEY_CAMP_INCLUDE_UNVERIFIED, next.includeUnverifiedFee)
        _settings.value = _settings.value.copy(campFees = next)
    }

    fun setOvernightCampPromptEnabled(enabled: Boolean) {
        store.putBoolean(KEY_OVERNIGHT_PROMPT_ENABLED, enabled)
        _settings.value = _settings.value.copy(overnightCampPromptEnabled = enabled)
    }

    fun setStopDrivingByMinutes(minutesFromMidnight: Int) {
        // Out-of-range input is clamped, e.g. 23:00 (1380) is stored as 22:00 (1320) and 13:00
        // (780) as 14:00 (840).
        val cutoff = TouringSettings.clampCutoffMinutes(minutesFromMidnight)
        store.putInt(KEY_STOP_DRIVING_BY_MINS, cutoff)
        _settings.value = _settings.value.copy(stopDrivingByMinutesFromMidnight = cutoff)
    }

    /**
     * Relies on the clamp in setStopDrivingByMinutes, so +30 at 22:00 leaves the cutoff at 22:00.
     */
    fun adjustStopDrivingByMinutes(deltaMinutes: Int) {
        setStopDrivingByMinutes(
            _settings.value.stopDrivingByMinutesFromMidnight + deltaMinutes,
        )
    }

    /**
     * A manual level marks the fuel estimate reliable; e.g. 0.5 in an 80 L tank gives 40 L, while
     * 0.01 becomes 0.05 and a 5 L capacity becomes 10 L.
     */
    fun setCurrentFuelFraction(fraction: Double, activeTankCapacityLitres: Double = 80.0) {
        val clamped = fraction.coerceIn(0.05, 1.0)
        val capacity = activeTankCapacityLitres.coerceAtLeast(10.0)
        val calibration = _settings.value.fuelCalibration.copy(
            hasReliableFuelLevel = true,
            estimatedTankLitres = clamped * capacity,
            lastTankCapacityLitres = capacity,
        )
        store.putFloat(KEY_CURRENT_FUEL_FRACTION, clamped.toFloat())
        persistFuelCalibration(calibration)
        _settings.value = _settings.value.copy(
            currentFuelFraction = clamped,
            fuelCalibration = calibration,
        )
    }

    /**
     * Pending burn is written and its batch counter cleared before the fill-up replaces the
     * calibration state.
     */
    fun recordFillUp(
        enteredLitres: Double,
        filledToFull: Boolean,
        rigProfile: RigProfile,
    ): FuelCalibrationState {
        flushPendingFuelBurn()
        val capacity = FuelCalibrationEngine.activeTankCapacityLitres(rigProfile)
        val calibration = FuelCalibrationEngine.recordFillUp(
            state = _settings.value.fuelCalibration,
            enteredLitres = enteredLitres,
            filledToFull = filledToFull,
            activeTankCapacityLitres = capacity,
        )
        // E.g. an estimate of 60 L in an 80 L tank gives 0.75; the result is clamped to the same
        // 0.05–1.0 range as manual levels.
        val fraction = (calibration.estimatedTankLitres / capacity).coerceIn(0.05, 1.0)
        store.putFloat(KEY_CURRENT_FUEL_FRACTION, fraction.toFloat())
        persistFuelCalibration(calibration)
        _settings.value = _settings.value.copy(
            currentFuelFraction = fraction,
            fuelCalibration = calibration,
        )
        return calibration
    }

    fun onGpsFixForFuelBurn(
        lat: Double,
        lon: Double,
        timestampMs: Long,
        speedKmh: Double,
        rigProfile: RigProfile,
    ) {
        // The fix is stored as the new baseline before any check, so even a rejected delta
        // restarts measurement from this point.
        val prevLat = lastGpsLat
        val prevLon = lastGpsLon
        val prevMs = lastGpsTimestampMs
        lastGpsLat = lat
        lastGpsLon = lon
        lastGpsTimestampMs = timestampMs
        if (prevLat == null || prevLon == null) return

        val tick = FuelCalibrationEngine.applyGpsDelta(
            state = _settings.value.fuelCalibration,
            prevLat = prevLat,
            prevLon = prevLon,
            prevTimestampMs = prevMs,
            currLat = lat,
            currLon = lon,
            currTimestampMs = timestampMs,
            speedKmh = speedKmh,
            rigProfile = rigProfile,
        )
        // A non-positive accepted distance leaves the flow untouched and adds nothing to the
        // pending batch.
        if (tick.acceptedDeltaKm <= 0.0) return

        val capacity = FuelCalibrationEngine.activeTankCapacityLitres(rigProfile)
        // Without a reliable level the displayed fraction keeps its old value, though the
        // calibration counters are still replaced.
        val fraction =
            if (tick.state.hasReliableFuelLevel) {
                (tick.state.estimatedTankLitres / capacity).coerceIn(0.05, 1.0)
            } else {
                _settings.value.currentFuelFraction
            }
        _settings.value = _settings.value.copy(
            currentFuelFraction = fraction,
            fuelCalibration = tick.state,
        )
        // Burn is persisted in batches of at least 1 km to limit store writes.
        unpersistedBurnKm += tick.acceptedDeltaKm
        // E.g. accepted deltas of 0.4, 0.4 and 0.3 km trigger a write on the third fix, at 1.1 km.
        if (unpersistedBurnKm >= 1.0) {
            flushPendingFuelBurn()
        }
    }

    fun flushPendingFuelBurn() {
        // The negated comparison also returns when the counter is NaN.
        if (!(unpersistedBurnKm > 0.0)) return
        unpersistedBurnKm = 0.0
        // Writes the flow's current fraction and calibration, so all burn applied since the last
        // write is captured together.
        store.putFloat(
            KEY_CURRENT_FUEL_FRACTION,
            _settings.value.currentFuelFraction.toFloat(),
        )
        persistFuelCalibration(_settings.value.fuelCalibration)
    }

    /**
     * Writes every calibration field; doubles are stored as floats, so reloaded values can differ
     * slightly, and histories are encoded to strings.
     */
    private fun persistFuelCalibration(cal: FuelCalibrationState) {
        store.putBoolean(KEY_FUEL_RELIABLE, cal.hasReliableFuelLevel)
        store.putFloat(KEY_FUEL_EST_LITRES, cal.estimatedTankLitres.toFloat())
        store.putFloat(KEY_FUEL_LAST_TANK_CAP, cal.lastTankCapacityLitres.toFloat())
        store.putBoolean(KEY_FUEL_FULL_ANCHOR, cal.hasFullTankAnchor)
        store.putFloat(KEY_FUEL_PARTIAL_LITRES, cal.partialLitresSinceLastFull.toFloat())
        store.putFloat(KEY_FUEL_TOWING_KM, cal.towingKmSinceLastFull.toFloat())
        store.putFloat(KEY_FUEL_SOLO_KM, cal.soloKmSinceLastFull.toFloat())
        store.putString(
            KEY_FUEL_TOWING_HISTORY,
            FuelCalibrationState.encodeHistory(cal.towingL100History),
        )
        store.putString(
            KEY_FUEL_SOLO_HISTORY,
            FuelCalibrationState.encodeHistory(cal.soloL100History),
        )
        store.putFloat(KEY_FUEL_TOWING_FACTOR, cal.towingEconomyFactor.toFloat())
    }

    fun setRouteBriefingMode(mode: RouteBriefingMode) {
        // The mode is stored by its code and mapped back with RouteBriefingMode.fromCode in load.
        store.putString(KEY_ROUTE_BRIEFING_MODE, mode.code)
        _settings.value = _settings.value.copy(routeBriefingMode = mode)
    }

    /**
     * A missing key yields its default, so a fresh store gives free and donation camps, prompts
     * on, a 5:00 PM cutoff, a full tank and partial briefings.
     */
    private fun load(): TouringSettings {
        val allowFree = store.getBoolean(KEY_CAMP_FREE, true)
        val allowDonation = store.getBoolean(KEY_CAMP_DONATION, true)
        val allowPaid = store.getBoolean(KEY_CAMP_PAID, false)
        val includeUnverified = store.getBoolean(KEY_CAMP_INCLUDE_UNVERIFIED, false)
        // Same all-false rule as updateCampFees, but it falls back to free and donation allowed
        // rather than to the stored flags, keeping includeUnverified.
        val campFees = if (!allowFree && !allowDonation && !allowPaid) {
            CampFeePreferences(allowFree = true, allowDonation = true, allowPaid = false, includeUnverifiedFee = includeUnverified)
        } else {
            CampFeePreferences(
                allowFree = allowFree,
                allowDonation = allowDonation,
                allowPaid = allowPaid,
                includeUnverifiedFee = includeUnverified,
            )
        }
        // Stored numbers are repaired: negatives become 0, tank capacity is at least 10 L, and the
        // towing factor is held to 1.0–2.0 with 1.35 as its default.
        val fuelCalibration = FuelCalibrationState(
            hasReliableFuelLevel = store.getBoolean(KEY_FUEL_RELIABLE, false),
            estimatedTankLitres = store.getFloat(KEY_FUEL_EST_LITRES, 0f).toDouble().coerceAtLeast(0.0),
            lastTankCapacityLitres = store.getFloat(KEY_FUEL_LAST_TANK_CAP, 80f).toDouble().coerceAtLeast(10.0),
            hasFullTankAnchor = store.getBoolean(KEY_FUEL_FULL_ANCHOR, false),
            partialLitresSinceLastFull = store.getFloat(KEY_FUEL_PARTIAL_LITRES, 0f).toDouble().coerceAtLeast(0.0),
            towingKmSinceLastFull = store.getFloat(KEY_FUEL_TOWING_KM, 0f).toDouble().coerceAtLeast(0.0),
            soloKmSinceLastFull = store.getFloat(KEY_FUEL_SOLO_KM, 0f).toDouble().coerceAtLeast(0.0),
            towingL100History =
                FuelCalibrationState.decodeHistory(store.getString(KEY_FUEL_TOWING_HISTORY, null)),
            soloL100History =
                FuelCalibrationState.decodeHistory(store.getString(KEY_FUEL_SOLO_HISTORY, null)),
            towingEconomyFactor =
                store.getFloat(
                    KEY_FUEL_TOWING_FACTOR,
                    1.35f,
                ).toDouble().coerceIn(1.0, 2.0),
        )

        return TouringSettings(
            campFees = campFees,
            overnightCampPromptEnabled =
                store.getBoolean(KEY_OVERNIGHT_PROMPT_ENABLED, true),
            stopDrivingByMinutesFromMidnight = TouringSettings.clampCutoffMinutes(
                store.getInt(
                    KEY_STOP_DRIVING_BY_MINS,
                    TouringSettings.DEFAULT_STOP_DRIVING_BY_MINUTES,
                ),
            ),
            currentFuelFraction =
                store.getFloat(KEY_CURRENT_FUEL_FRACTION, 1f).toDouble().coerceIn(0.05, 1.0),
            routeBriefingMode = RouteBriefingMode.fromCode(
                store.getString(KEY_ROUTE_BRIEFING_MODE, RouteBriefingMode.PARTIAL.code),
            ),
            fuelCalibration = fuelCalibration,
        )
    }

    /**
     * Renaming a key would make load fall back to that setting's default.
     */
    companion object {
        private const val PREFS_NAME = "hitchnav_touring_prefs"
        private const val KEY_CAMP_FREE = "camp_fee_free"
        private const val KEY_CAMP_DONATION = "camp_fee_donation"
        private const val KEY_CAMP_PAID = "camp_fee_paid"
        private const val KEY_CAMP_INCLUDE_UNVERIFIED = "camp_fee_include_unverified"
        private const val KEY_OVERNIGHT_PROMPT_ENABLED = "overnight_camp_prompt_enabled"
        private const val KEY_STOP_DRIVING_BY_MINS = "stop_driving_by_minutes"
        private const val KEY_CURRENT_FUEL_FRACTION = "current_fuel_fraction"
        private const val KEY_ROUTE_BRIEFING_MODE = "route_briefing_mode"
        private const val KEY_FUEL_RELIABLE = "fuel_cal_reliable"
        private const val KEY_FUEL_EST_LITRES = "fuel_cal_est_litres"
        private const val KEY_FUEL_LAST_TANK_CAP = "fuel_cal_last_tank_cap"
        private const val KEY_FUEL_FULL_ANCHOR = "fuel_cal_full_anchor"
        private const val KEY_FUEL_PARTIAL_LITRES = "fuel_cal_partial_litres"
        private const val KEY_FUEL_TOWING_KM = "fuel_cal_towing_km"
        private const val KEY_FUEL_SOLO_KM = "fuel_cal_solo_km"
        private const val KEY_FUEL_TOWING_HISTORY = "fuel_cal_towing_hist"
        private const val KEY_FUEL_SOLO_HISTORY = "fuel_cal_solo_hist"
        private const val KEY_FUEL_TOWING_FACTOR = "fuel_cal_towing_factor"
    }
}
