/*
 * Records the chosen flat-tow vehicle and puts its label into the towed search field, leaving the
 * rest of the form untouched.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.data.VehicleSpecification

internal class FlatTowPicked(
	private val specification: VehicleSpecification,
	private val pickedFlatTow: MutableState<VehicleSpecification?>,
	private val towedQuery: MutableState<String>
) : () -> Unit {
	override fun invoke(): Unit {
		this.pickedFlatTow.value = this.specification
		this.towedQuery.value = this.specification.humanChoiceLabel()
		return
	}
}
