/*
 * Applies a picked caravan: it stores the caravan, shows its label in the towed search field, and
 * sets the rig height and length in metres from the caravan and the tow vehicle together.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.runtime.MutableState
import java.util.Locale
import studio.calvaro.hitchnav.core.data.CaravanSpecification
import studio.calvaro.hitchnav.core.data.VehicleSpecification

internal class CaravanPicked(
	private val van: CaravanSpecification,
	private val pickedCaravan: MutableState<CaravanSpecification?>,
	private val towedQuery: MutableState<String>,
	private val pickedVehicle: MutableState<VehicleSpecification?>,
	private val heightText: MutableState<String>,
	private val lengthText: MutableState<String>
) : () -> Unit {
	override fun invoke(): Unit {
		this.pickedCaravan.value = this.van
		this.towedQuery.value = this.van.humanChoiceLabel()
		val tug: VehicleSpecification? = this.pickedVehicle.value
		// Height is the taller of the two, and a missing tow vehicle counts as 0. For example, a
		// 2000 mm tug and a 2650 mm van give "2.65", and when both are 0 the field stays as it
		// was.
		val tallest: Int = maxOf(tug?.heightMm ?: 0, this.van.heightMm)
		if (tallest > 0) {
			this.heightText.value = String.format(Locale.US, "%.2f", tallest.toDouble() / 1000.0)
		}
		// Without a picked tow vehicle, assume one 5200 mm long
		val tugLen: Int = this.pickedVehicle.value?.lengthMm ?: 5200
		// The lengths add up, so the default 5200 mm plus a 7000 mm van gives "12.20". A picked
		// vehicle's length is used as it is, even when it is 0, and a van length of 0 or less
		// leaves the field unchanged.
		val combinedLen: Double = tugLen.toDouble() / 1000.0
		if (this.van.lengthMm <= 0) {
			return
		}
		this.lengthText.value = String.format(Locale.US, "%.2f", combinedLen + this.van.lengthMm.toDouble() / 1000.0)
		return
	}
}
