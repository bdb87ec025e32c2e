/*
 * Keeps the community settings in a StateFlow that mirrors CommunityStore, and sends every setting
 * change through updateAndSave so the flow and the stored copy change together. Network actions
 * for UHF beacons, camp mate alerts and telegraph posts read the current state and call
 * CommunityApiClient with the device id and secret from TripGuardianStore. Successful results are
 * written back through the same path. Location ticks keep the coarse helper cells saved and take
 * the on-air beacon down once it lapses. Enabling the camp mate helper schedules a periodic
 * WorkManager job, and disabling it cancels that job.
 */
package studio.calvaro.hitchnav.core.community

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator
import studio.calvaro.hitchnav.core.guardian.TripGuardianStore
import java.util.concurrent.TimeUnit

class CommunityManager(
  context: Context,
  private val api: CommunityApiClient = CommunityApiClient(),
) {
  private val appContext = context.applicationContext
  private val store = CommunityStore(appContext)
  private val guardianStore = TripGuardianStore(appContext)
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope, and the only launch here is
   * the off-air call from onLocationTick.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * The stored state is read synchronously during construction, so collectors see persisted values
   * at once.
   */
  private val _state = MutableStateFlow(store.load())
  val state: StateFlow<CommunitySettingsState> = _state.asStateFlow()
  /**
   * This is seeded from the store, so the first tick after a restart does not rewrite cells that
   * have not changed.
   */
  @Volatile
  private var lastSavedHelperCells: Set<String> = store.loadHelperCoarseCells().toSet()

  /**
   * This getter calls getOrCreateDeviceId on every read and keeps no cached copy.
   */
  private val deviceId: String
    get() = guardianStore.getOrCreateDeviceId()
  private val deviceSecret: String
    get() = guardianStore.getOrCreateDeviceSecret()

  fun setHasUhfRadio(enabled: Boolean) = updateAndSave {
    // Turning the radio off also clears camp yarn and on-air, so no on-air state remains without a
    // radio.
    if (!enabled) {
      it.copy(
        hasUhfRadio = false,
        uhfCampYarnEnabled = false,
        isOnAirUhf = false,
      )
    } else {
      it.copy(hasUhfRadio = true)
    }
  }

  fun setRadioType(type: UhfRadioType) = updateAndSave {
    it.copy(
      radioType = type,
      campYarnChannel = AcmaUhfValidator.coerceLegalCampYarnChannel(it.campYarnChannel, type.is40Ch),
    )
  }

  fun setUhfHandle(handle: String) = updateAndSave {
    // The handle is trimmed and then capped at 24 characters, so "  Bob  " is stored as "Bob".
    it.copy(uhfHandle = handle.trim().take(24))
  }

  fun setCampYarnChannel(channel: Int) = updateAndSave {
    it.copy(campYarnChannel = AcmaUhfValidator.coerceLegalCampYarnChannel(channel, it.radioType.is40Ch))
  }

  fun setUhfCampYarnEnabled(enabled: Boolean) = updateAndSave {
    // Enabling without hasUhfRadio stores false. Disabling clears isOnAirUhf only locally and
    // makes no off-air API call.
    it.copy(
      uhfCampYarnEnabled = enabled && it.hasUhfRadio,
      isOnAirUhf = if (enabled && it.hasUhfRadio) it.isOnAirUhf else false,
    )
  }

  fun acceptPledgeAndEnableCampMateHelper() {
    updateAndSave {
      it.copy(
        goodSamaritanPledgeAccepted = true,
        campMateHelperEnabled = true,
      )
    }
    // Polling is scheduled only after the pledge and the enabled flag have been saved.
    scheduleCampMateHelperPolling()
  }

  fun setCampMateHelperEnabled(enabled: Boolean) {
    if (!enabled) {
      updateAndSave { it.copy(campMateHelperEnabled = false) }
      cancelCampMateHelperPolling()
      return
    }
    // Enabling before the pledge is accepted is silently ignored, leaving the state and the
    // polling unchanged.
    if (!_state.value.goodSamaritanPledgeAccepted) return
    updateAndSave { it.copy(campMateHelperEnabled = true) }
    scheduleCampMateHelperPolling()
  }

  fun setSoloPrivacyLock(enabled: Boolean) = updateAndSave {
    it.copy(soloPrivacyLock = enabled)
  }

  fun setOptionalContactPhone(phone: String) = updateAndSave {
    it.copy(optionalContactPhone = phone.trim().take(24))
  }

  fun setBushTelegraphEnabled(enabled: Boolean) = updateAndSave {
    it.copy(bushTelegraphEnabled = enabled)
  }

  fun muteUhfHandle(handle: String) {
    if (handle.isBlank()) return
    updateAndSave {
      // The trimmed handle is added, and loadNearbyUhfBeacons matches beacon handles against it
      // exactly.
      it.copy(mutedHandles = it.mutedHandles + handle.trim())
    }
  }

  fun muteTelegraphPost(postId: String) {
    if (postId.isBlank()) return
    updateAndSave {
      it.copy(mutedTelegraphPosts = it.mutedTelegraphPosts + postId)
    }
  }

  fun onLocationTick(lat: Double, lon: Double) {
    // Fixes that are NaN or infinite, or exactly 0,0, are dropped before any state is touched.
    if (!lat.isFinite() || !lon.isFinite()) return
    if (lat == 0.0 && lon == 0.0) return

    val st = _state.value
    if (st.campMateHelperEnabled) {
      // These are precision-4 cells, the same precision createCampMateRequest and
      // loadNearbyCampMateAlerts use.
      val cells = GeohashUtil.neighborsAndSelf(lat, lon, 4)
      // The store is written only when the set of cells differs from the last save, ignoring
      // order.
      if (shouldSaveHelperCells(lastSavedHelperCells, cells)) {
        lastSavedHelperCells = cells.toSet()
        store.saveHelperCoarseCells(cells)
      }
    }

    // Drop the on-air beacon once it has expired or the user moved away from where it was set.
    if (st.isOnAirUhf) {
      // An onAirExpiresAtMs of 0 means there is no expiry, so only the distance check applies.
      val expired = st.onAirExpiresAtMs > 0L && System.currentTimeMillis() >= st.onAirExpiresAtMs
      val oLat = st.onAirOriginLat
      val oLon = st.onAirOriginLon
      // The beacon counts as too far only when an origin exists and the fix is more than 2000 m
      // from it. A null origin never triggers this.
      val tooFar =
        oLat != null && oLon != null &&
          GuardianDeadlineCalculator.haversineMeters(lat, lon, oLat, oLon) > 2000.0
      if (expired || tooFar) {
        // This is launched rather than awaited, so onLocationTick returns at once and the API
        // result is ignored.
        scope.launch { goOffAirUhf() }
      }
    }
  }

  /**
   * Local state changes only after the beacon post succeeds. The expiry is set 14,400,000 ms (four
   * hours) ahead.
   */
  suspend fun goOnAirUhf(lat: Double, lon: Double, preset: UhfPresetStatus): Result<Unit> {
    val st = _state.value
    val geohash5 = GeohashUtil.encode(lat, lon, 5)
    val handle = st.uhfHandle.ifBlank { "HitchNav Traveller" }
    // The stored channel is coerced again before sending, so an illegal saved value is never
    // posted.
    val ch = AcmaUhfValidator.coerceLegalCampYarnChannel(st.campYarnChannel, st.radioType.is40Ch)
    val result = api.postUhfBeacon(
      deviceId = deviceId,
      deviceSecret = deviceSecret,
      geohash5 = geohash5,
      handle = handle,
      channel = ch,
      preset = preset,
    )
    if (result.isSuccess) {
      updateAndSave {
        it.copy(
          isOnAirUhf = true,
          onAirPreset = preset,
          onAirExpiresAtMs = System.currentTimeMillis() + 14_400_000L,
          onAirOriginLat = lat,
          onAirOriginLon = lon,
        )
      }
    }
    // The success value is dropped, but a failure is passed on unchanged.
    return result.map { }
  }

  suspend fun goOffAirUhf(): Result<Boolean> {
    // Local state is cleared before the network call, so the user shows as off-air even if the
    // post fails.
    updateAndSave {
      it.copy(
        isOnAirUhf = false,
        onAirExpiresAtMs = 0L,
        onAirOriginLat = null,
        onAirOriginLon = null,
      )
    }
    return api.postUhfOffAir(deviceId, deviceSecret)
  }

  suspend fun loadNearbyUhfBeacons(lat: Double, lon: Double): Result<List<UhfBeaconItem>> {
    // Beacons come from precision-5 cells, and muted handles are filtered out client-side.
    val cells = GeohashUtil.neighborsAndSelf(lat, lon, 5)
    val muted = _state.value.mutedHandles
    val result = api.fetchNearbyUhfBeacons(cells)
    return result.map { list -> list.filter { it.handle !in muted } }
  }

  suspend fun createCampMateRequest(
    alertType: CampMateAlertType,
    lat: Double,
    lon: Double,
    approxArea: String,
    rigSummary: String,
    includePhone: Boolean,
  ): Result<String> {
    val st = _state.value
    val geohash4 = GeohashUtil.encode(lat, lon, 4)
    val handle = st.uhfHandle.ifBlank { "HitchNav Traveller" }
    // A channel is sent only when hasUhfRadio is true, and it is sent as stored without coercion.
    val uhfCh = if (st.hasUhfRadio) st.campYarnChannel else null
    // The phone is sent only when includePhone is set and the stored number is not blank;
    // otherwise it is null.
    val phone = st.optionalContactPhone.takeIf { includePhone && it.isNotBlank() }
    val result = api.createCampMateAlert(
      deviceId = deviceId,
      deviceSecret = deviceSecret,
      alertType = alertType,
      geohash4 = geohash4,
      approxArea = approxArea,
      handle = handle,
      rigSummary = rigSummary,
      camYarnChannel = uhfCh,
      optionalPhone = phone,
      lat = lat,
      lon = lon,
      soloPrivacyLock = st.soloPrivacyLock,
    )
    if (result.isSuccess) {
      val alertId = result.getOrThrow()
      updateAndSave {
        it.copy(
          activeCampMateAlertId = alertId,
          activeCampMateSoloLock = st.soloPrivacyLock,
        )
      }
    }
    return result
  }

  suspend fun refreshMyCampMateStatus(): Result<CampMateMyStatus>? {
    // A null return means there is no active alert, which callers must tell apart from a failed
    // fetch.
    val id = _state.value.activeCampMateAlertId ?: return null
    val result = api.fetchMyCampMateStatus(deviceId, deviceSecret, id)
    if (result.isSuccess) {
      val status = result.getOrThrow()
      // Any status other than "OPEN" forgets the alert. While it is open, the solo lock is synced
      // from the server.
      if (status.status != "OPEN") {
        updateAndSave {
          it.copy(activeCampMateAlertId = null)
        }
      } else {
        updateAndSave {
          it.copy(activeCampMateSoloLock = status.soloPrivacyLock)
        }
      }
    }
    return result
  }

  suspend fun shareMyExactCampMatePin(): Result<Boolean> {
    // With no active alert this fails without any network call.
    val id = _state.value.activeCampMateAlertId
      ?: return Result.failure(IllegalStateException("No active alert"))
    val result = api.unlockCampMateGps(deviceId, deviceSecret, id)
    if (result.isSuccess) {
      updateAndSave {
        it.copy(
          activeCampMateSoloLock = false,
        )
      }
    }
    return result
  }

  suspend fun resolveMyCampMateAlert(): Result<Boolean> {
    // With no alert this reports success offline. Otherwise the id is cleared locally once the
    // API call succeeds, so a failed call leaves the request to be resolved again.
    val id = _state.value.activeCampMateAlertId ?: return Result.success(true)
    return api.resolveCampMateAlert(deviceId, deviceSecret, id).onSuccess {
      updateAndSave {
        it.copy(activeCampMateAlertId = null)
      }
    }
  }

  suspend fun loadNearbyCampMateAlerts(lat: Double, lon: Double): Result<List<CampMateCoarseAlert>> {
    val cells = GeohashUtil.neighborsAndSelf(lat, lon, 4)
    return api.fetchNearbyCampMateAlerts(cells)
  }

  suspend fun claimCampMateAlert(alertId: String): Result<CampMateClaimedDetails> {
    // The fallback handle here is "Camp Mate", unlike the fallbacks used by the beacon and
    // telegraph calls.
    val handle = state.value.uhfHandle.ifBlank { "Camp Mate" }
    return api.claimCampMateAlert(deviceId, deviceSecret, alertId, handle)
  }

  suspend fun loadTelegraphPosts(lat: Double, lon: Double): Result<List<TelegraphPostItem>> {
    // Telegraph posts use the widest cells, at precision 3.
    val cells = GeohashUtil.neighborsAndSelf(lat, lon, 3)
    val muted = _state.value.mutedTelegraphPosts
    // This hides muted posts as well as replies whose parent post is muted.
    return api.fetchTelegraphPosts(cells).map { list ->
      list.filter { it.postId !in muted && (it.parentId == null || it.parentId !in muted) }
    }
  }

  suspend fun postTelegraph(
    lat: Double,
    lon: Double,
    areaLabel: String,
    category: TelegraphCategory,
    message: String,
    parentId: String? = null,
  ): TelegraphPostResult {
    // The post is tagged with a precision-3 cell, matching what loadTelegraphPosts queries.
    val geohash3 = GeohashUtil.encode(lat, lon, 3)
    val handle = state.value.uhfHandle.ifBlank { "Traveller" }
    return api.postTelegraphMessage(
      deviceId = deviceId,
      deviceSecret = deviceSecret,
      geohash3 = geohash3,
      areaLabel = areaLabel,
      category = category,
      handle = handle,
      message = message,
      parentId = parentId,
    )
  }

  suspend fun flagTelegraphPost(postId: String): Result<Boolean> {
    // The post is muted locally first, so it stays hidden even if the flag call fails.
    muteTelegraphPost(postId)
    return api.flagTelegraphPost(deviceId, deviceSecret, postId)
  }

  private fun scheduleCampMateHelperPolling() {
    val constraints = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build()
    // This runs every 20 minutes, and only while a network connection is available.
    val request = PeriodicWorkRequest.Builder(
      CampMateHelperPollWorker::class.java,
      20,
      TimeUnit.MINUTES,
    )
      .setConstraints(constraints)
      .build()
    // runCatching swallows WorkManager errors, such as an uninitialised instance. UPDATE replaces
    // the existing periodic work under the same unique name, so repeated enables do not stack.
    runCatching {
      WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
        WORK_CAMPMATE_POLL,
        ExistingPeriodicWorkPolicy.UPDATE,
        request,
      )
    }
  }

  private fun cancelCampMateHelperPolling() {
    runCatching {
      WorkManager.getInstance(appContext).cancelUniqueWork(WORK_CAMPMATE_POLL)
    }
  }

  companion object {
    const val WORK_CAMPMATE_POLL = "hitchnav_campmate_helper_poll"

    /**
     * An empty cell list never triggers a save, and the comparison ignores order and duplicates.
     */
    fun shouldSaveHelperCells(previous: Set<String>, next: List<String>): Boolean =
      next.isNotEmpty() && next.toSet() != previous

  }

  // Applies the transform atomically and persists every computed state.
  private fun updateAndSave(transform: (CommunitySettingsState) -> CommunitySettingsState) {
    // update may rerun the transform if another thread changes the state at the same time, so
    // store.save can run more than once per call.
    _state.update { current ->
      transform(current).also { store.save(it) }
    }
  }
}
