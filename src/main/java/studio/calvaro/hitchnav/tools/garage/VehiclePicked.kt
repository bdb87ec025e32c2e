/*
 * Applies a picked vehicle to the form. It stores the pick, echoes its label in the search field,
 * and sets the fuel type and tank text from the spec. Height and length come from the spec only
 * when the spec has them and the rig needs no caravan, because CaravanPicked derives those for
 * caravan rigs.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.runtime.MutableState
import java.util.Locale
import studio.calvaro.hitchnav.core.data.FuelTankSetup
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.VehicleSpecification

internal class VehiclePicked(
	private val spec: VehicleSpecification,
	private val needsCaravan: Boolean,
	private val pickedVehicle: MutableState<VehicleSpecification?>,
	private val vehicleQuery: MutableState<String>,
	private val nickname: MutableState<String>,
	private val fuelType: MutableState<FuelType>,
	private val tankLitresText: MutableState<String>,
	private val heightText: MutableState<String>,
	private val lengthText: MutableState<String>
) : () -> Unit {
	override fun invoke(): Unit {
		this.pickedVehicle.value = this.spec
		this.vehicleQuery.value = this.spec.humanChoiceLabel()
		// An existing nickname is kept, and only a blank one takes the spec's short label.
		if (this.nickname.value.isBlank()) {
			this.nickname.value = this.spec.shortLabel
		}
		this.fuelType.value = this.spec.resolvedFuelType()
		this.tankLitresText.value = FuelTankSetup.tankTextForSelection(this.spec, this.tankLitresText.value)
		// Millimetres to metres; a caravan rig sets its own dimensions
		if (this.spec.heightMm > 0 && !this.needsCaravan) {
			// A height of 2950 mm gives "2.95", while a zero or negative height leaves the field
			// as it was.
			this.heightText.value = String.format(Locale.US, "%.2f", this.spec.heightMm.toDouble() / 1000.0)
		}
		if (this.spec.lengthMm <= 0 || this.needsCaravan) {
			return
		}
		this.lengthText.value = String.format(Locale.US, "%.2f", this.spec.lengthMm.toDouble() / 1000.0)
		return
	}
}
