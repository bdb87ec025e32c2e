/*
 * Routes cockpit commands to domain voice adapters and UI callbacks. Tool calls pass through a
 * chain of adapters, each given the current GPS frame and active vehicle read from the provider
 * lambdas. UI navigation strings map straight to callbacks. Map commands are emitted into the map
 * adapter's flow, which consumers collect and then acknowledge by id. Only tool invocations can
 * yield a reply; the other branches return null.
 */
package studio.calvaro.hitchnav.core.dialogue

import kotlinx.coroutines.flow.Flow
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.dialogue.adapters.FuelVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.GarageVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.GuardianVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.MapVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.NavVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.UtilityVoiceAdapter
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.tools.antenna.AntennaTab

/**
 * Providers default to null or false, so without them the adapters get no fix, no vehicle and no
 * external antenna.
 */
class CockpitCommandDispatcher(
    val capabilityRegistry: HitchCapabilityRegistry,
    val navAdapter: NavVoiceAdapter = NavVoiceAdapter(),
    val fuelAdapter: FuelVoiceAdapter = FuelVoiceAdapter(),
    val mapAdapter: MapVoiceAdapter = MapVoiceAdapter(),
    val guardianAdapter: GuardianVoiceAdapter = GuardianVoiceAdapter(),
    val garageAdapter: GarageVoiceAdapter = GarageVoiceAdapter(),
    val utilityAdapter: UtilityVoiceAdapter = UtilityVoiceAdapter(),
    private val fixProvider: () -> GpsFrame? = { null },
    private val activeVehicleProvider: () -> GarageVehicle? = { null },
    private val hasExternalAntennaProvider: () -> Boolean = { false },
    private val uiCallbacks: CockpitUiCallbacks = CockpitUiCallbacks(),
) {
    // Exposes the map adapter's flow directly; each command's id goes back through
    // consumeMapCommand.
    val mapVoiceCommands: Flow<MapVoiceCommand?>
        get() = mapAdapter.mapVoiceCommands

    fun consumeMapCommand(commandId: Long) {
        mapAdapter.consumeMapCommand(commandId)
    }

    // The action is the call's action field, or failing that the "action" argument as a string, or
    // null when neither exists.
    fun capabilityFor(call: HitchVoiceIntent.ToolCall): CapabilitySpec? =
        capabilityRegistry.findByToolName(call.name, call.action ?: call.arguments["action"]?.toString())

    // Resolves the action the same way as capabilityFor, so the spec and the tier always come from
    // the same lookup key.
    fun safetyTierFor(call: HitchVoiceIntent.ToolCall): SafetyTier =
        capabilityRegistry.safetyTierFor(call.name, call.action ?: call.arguments["action"]?.toString())

    suspend fun dispatch(command: CockpitCommand): String? = when (command) {
        is CockpitCommand.ToolInvocation -> dispatchToolCall(command.call)
        is CockpitCommand.UiNavigation -> {
            dispatchUiAction(command.action)
            null
        }

        is CockpitCommand.MapControl -> {
            mapAdapter.emitMapCommand(command.command)
            null
        }
    }

    // Adapters are tried in a fixed order; the first non-null reply wins.
    suspend fun dispatchToolCall(call: HitchVoiceIntent.ToolCall): String? {
        // The providers are read once per call, so every adapter in the chain sees the same
        // snapshot.
        val frame = fixProvider()
        val vehicle = activeVehicleProvider()
        // With no vehicle or rig profile, the fuel adapter is handed DIESEL.
        val activeFuelType = vehicle?.rigProfile?.activeFuelType ?: FuelType.DIESEL
        // This runs before any routing, so every tool call records proof of life with the current
        // frame, whichever adapter answers.
        guardianAdapter.recordSilentProofOfLife(frame)
        guardianAdapter.handle(
            call = call,
            fix = frame,
            activeVehicle = vehicle,
            onOpenGuardianSheet = uiCallbacks.onOpenGuardianSheet,
            onOpenMedicalScreen = uiCallbacks.onOpenMedicalScreen,
            onOpenRoadsideScreen = uiCallbacks.onOpenRoadside,
            onOpenCoverageScreen = uiCallbacks.onOpenCoverage,
        )?.let { return it }
        // UHF is checked before garage, fuel and nav, while coverage and antenna come after nav.
        // Reordering these lines changes which adapter answers a call that several could claim.
        utilityAdapter.handleUhf(call, frame)?.let { return it }
        garageAdapter.handle(call)?.let { return it }
        fuelAdapter.handle(call, activeFuelType, frame, uiCallbacks.onOpenFuel)?.let { return it }
        navAdapter.handle(
            call,
            frame,
            vehicle?.rigProfile,
            uiCallbacks.onOpenNavigator,
            uiCallbacks.onOpenTracer,
        )?.let { return it }
        utilityAdapter.handleCoverage(call, frame, hasExternalAntennaProvider(), uiCallbacks.onOpenCoverage)?.let { return it }
        utilityAdapter.handleAntenna(call, frame, uiCallbacks.onOpenAntenna)?.let { return it }
        mapAdapter.handle(call, frame, uiCallbacks.onOpenMap, uiCallbacks.onSetThemeDusk)?.let { return it }
        // The fallback's result is returned as is, which may be null.
        return utilityAdapter.handleVoiceControlOrFallback(call)
    }

    fun dispatchUiAction(uiAction: String) {
        // Unknown strings are ignored silently, and open_antenna always opens the FTA_TV tab.
        when (uiAction) {
            "open_map" -> uiCallbacks.onOpenMap()
            "open_uhf" -> uiCallbacks.onOpenUhfSheet()
            "open_garage" -> uiCallbacks.onOpenGarage()
            "open_antenna" -> uiCallbacks.onOpenAntenna(AntennaTab.FTA_TV)
            "open_tracer" -> uiCallbacks.onOpenTracer()
            "open_roadside" -> uiCallbacks.onOpenRoadside()
            "open_coverage" -> uiCallbacks.onOpenCoverage()
        }
    }
}
