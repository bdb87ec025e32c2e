/*
 * Resets the garage form when a rig preset is chosen. The preset becomes the selection, and the
 * height, length, fuel, powertrain and tank fields take the values from the preset's default
 * profile. Every earlier vehicle, caravan and flat-tow pick, both search texts and the nickname
 * are cleared, and the step counter is set to 2. All state lives in the Compose holders passed in,
 * which the other pick actions share, and the () -> Unit type lets an instance be passed wherever
 * a no-argument callback is expected.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.Locale
import studio.calvaro.hitchnav.core.data.CaravanSpecification
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.PowertrainType
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.data.VehicleSpecification

internal class PresetSelectedAction(
	private val preset: RigPreset,
	private val selectedPreset: MutableState<RigPreset>,
	private val heightText: MutableState<String>,
	private val lengthText: MutableState<String>,
	private val fuelType: MutableState<FuelType>,
	private val powertrain: MutableState<PowertrainType>,
	private val tankLitresText: MutableState<String>,
	private val batteryKwhText: MutableState<String>,
	private val pickedVehicle: MutableState<VehicleSpecification?>,
	private val pickedCaravan: MutableState<CaravanSpecification?>,
	private val pickedFlatTow: MutableState<VehicleSpecification?>,
	private val vehicleQuery: MutableState<String>,
	private val towedQuery: MutableState<String>,
	private val nickname: MutableState<String>,
	private val step: MutableIntState
) : () -> Unit {
	override fun invoke(): Unit {
		this.selectedPreset.value = this.preset
		// Fill the form from the preset's default profile and clear any earlier picks
		val profile: RigProfile = RigProfile.Companion.defaultForPreset(this.preset)
		// Locale.US keeps a dot as the decimal separator on any device, and %.1f keeps one
		// decimal, so 3.2 metres becomes "3.2".
		this.heightText.value = String.format(Locale.US, "%.1f", profile.rigHeightMeters)
		this.lengthText.value = String.format(Locale.US, "%.1f", profile.rigLengthMeters)
		this.fuelType.value = profile.fuelType
		this.powertrain.value = profile.powertrainType
		// %.0f drops the fraction, so 75.6 litres becomes "76".
		this.tankLitresText.value = String.format(Locale.US, "%.0f", profile.fuelTankCapacityLitres)
		this.batteryKwhText.value = ""
		this.pickedVehicle.value = null
		this.pickedCaravan.value = null
		this.pickedFlatTow.value = null
		this.vehicleQuery.value = ""
		this.towedQuery.value = ""
		this.nickname.value = ""
		this.step.intValue = 2
		return
	}
}
