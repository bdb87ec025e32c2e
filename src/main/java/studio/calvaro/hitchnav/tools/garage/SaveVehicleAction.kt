/*
 * Wraps the save step as a no-argument callback. On invoke it hands every form state holder to
 * buildAndSaveVehicle, together with onSave, which accepts a GarageVehicle.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.data.CaravanSpecification
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.data.PowertrainType
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.VehicleSpecification

internal class SaveVehicleAction(
	private val onSave: (GarageVehicle) -> Unit,
	private val selectedPreset: MutableState<RigPreset>,
	private val nickname: MutableState<String>,
	private val pickedVehicle: MutableState<VehicleSpecification?>,
	private val vehicleQuery: MutableState<String>,
	private val tankLitresText: MutableState<String>,
	private val batteryKwhText: MutableState<String>,
	private val powertrain: MutableState<PowertrainType>,
	private val pickedCaravan: MutableState<CaravanSpecification?>,
	private val pickedFlatTow: MutableState<VehicleSpecification?>,
	private val heightText: MutableState<String>,
	private val lengthText: MutableState<String>,
	private val fuelType: MutableState<FuelType>
) : () -> Unit {
	override fun invoke(): Unit {
		// The MutableState holders are passed rather than their values, so whatever
		// buildAndSaveVehicle reads is the form state at the moment of saving, not at the moment
		// this action was created.
		buildAndSaveVehicle(
			onSave,
			this.selectedPreset,
			this.nickname,
			this.pickedVehicle,
			this.vehicleQuery,
			this.tankLitresText,
			this.batteryKwhText,
			this.powertrain,
			this.pickedCaravan,
			this.pickedFlatTow,
			this.heightText,
			this.lengthText,
			this.fuelType
		)
		return
	}
}
