/*
 * Draws one row of a lazy list of vehicle choices as a full-width card showing the spec's
 * humanChoiceLabel. On click it copies that spec into pickedVehicle and vehicleQuery and fills the
 * nickname, fuelType, tankLitresText, heightText and lengthText holders from it. It is called with
 * a list scope, an index, the composer and a changed mask, and the index selects the spec from
 * items. The click lambda is stored through the composer and rebuilt only when the spec or
 * needsCaravan check reports a change, so it captures the spec of the current row.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.i_2
import androidx.compose.foundation.layout.i0_2
import androidx.compose.foundation.layout.q0_2
import androidx.compose.foundation.layout.t_2
import androidx.compose.foundation.lazy.b_2
import androidx.compose.material3.q_2
import androidx.compose.runtime.e_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2
import androidx.compose.runtime.k0_2
import androidx.compose.runtime.y_2
import androidx.compose.ui.f_2
import androidx.compose.ui.semantics.a_2

import kotlin.jvm.functions.c_2

import studio.calvaro.hitchnav.core.data.VehicleSpecification
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.HitchNavShapeTokens
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/** Row of the vehicle suggestion list: a clickable card that fills the form from the chosen vehicle. */
@Suppress("UnusedPrivateProperty")
class VehicleItemContent(
    private val items: List<VehicleSpecification>,
    private val shapes: HitchNavShapeTokens,
    private val colors: HitchNavExtendedColors,
    private val needsCaravan: Boolean,
    private val pickedVehicle: y_2,
    private val vehicleQuery: y_2,
    private val nickname: y_2,
    private val fuelType: y_2,
    private val tankLitresText: y_2,
    private val heightText: y_2,
    private val lengthText: y_2,
) : c_2<b_2, Int, g_2, Int, Unit> {

    override fun invoke(
        scope: b_2,
        index: Int,
        composer: g_2,
        changed: Int,
    ) {
        h_2.d(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The mask is built the same way as the index check below. For example, changed = 0 with
        // composer.W false and composer.h true gives 2 + 32 = 34, which masked by 0x93 leaves 2,
        // not 146.
        var dirty =
            if ((changed and 6) == 0) {
                changed or if (composer.W(scope)) 4 else 2
            } else {
                changed
            }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.h(index)) 32 else 16
        }
        if (composer.F((dirty and 0x93) != 146, dirty and 1)) {
            if (h_2.c()) {
                h_2.h(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // spec is read from items by position, so index has to be in range.
            val spec = items[index]
            composer.X(1665540546)
            h_2.d(composer, "CN(spec)*324@17076L935,318@16684L1748:AddVehicleScreen.kt#epaldy")
            val shape = shapes.control
            // Full-width card: clipped, filled and outlined with the control shape.
            val cardModifier =
                androidx.compose.foundation.c_2.a(
                    androidx.compose.foundation.b_2.c(
                        androidx.compose.ui.draw.b_2.a(q0_2.f(androidx.compose.ui.g_2.a, 0f, 1, null), shape),
                        colors.surfaceCard,
                        null,
                        2,
                        null,
                    ),
                    androidx.compose.ui.unit.c_2.c(1f),
                    colors.borderSubtle,
                    shape,
                )
            val role = a_2.a(a_2.b.a())
            h_2.f(composer, -1331734476, "CC(remember):AddVehicleScreen.kt#9igjgp")
            // On Booleans, or does not short-circuit, so composer.d(needsCaravan) runs even when
            // composer.k(spec) is already true. If either call returns true, the lambda is
            // rebuilt.
            val invalid = composer.k(spec) or composer.d(needsCaravan)
            var cached = composer.f()
            if (invalid || cached === g_2.a_4.a()) {
                // The click first records spec in pickedVehicle and its label in vehicleQuery,
                // then fills the form according to spec.id. The custom-entry id changes nothing
                // more, the sample id writes fixed presets, and any other id copies either its
                // saved defaults or just its text with diesel fuel.
                cached = {
                    pickedVehicle.value = spec
                    vehicleQuery.value = spec.humanChoiceLabel()
                    when (spec.id) {
                        "custom-entry" -> {
                        }

                        "sample-escape-2013" -> {
                            // These preset strings overwrite whatever the five fields held and
                            // ignore the default values carried on spec.
                            nickname.value = "Sample Tourer"
                            fuelType.value = VehicleSpecification.FUEL_TYPE_DIESEL
                            tankLitresText.value = "66"
                            heightText.value = "1.790"
                            lengthText.value = "5.060"
                        }

                        else -> {
                            // readySavedVehicle decides whether all five fields come from the
                            // spec's defaults or only nickname and fuel are set.
                            if (spec.readySavedVehicle) {
                                // A blank or missing defaultNickname falls back to spec.text. A
                                // value of spaces goes through ifBlank to spec.text, while null
                                // skips to the elvis branch, which also yields spec.text.
                                nickname.value = spec.defaultNickname?.ifBlank { spec.text } ?: spec.text
                                fuelType.value = spec.defaultFuelType ?: VehicleSpecification.FUEL_TYPE_DIESEL
                                // A missing number becomes empty text rather than the word null. A
                                // value of 66 gives "66", while null short-circuits the safe call
                                // and orEmpty turns it into an empty string; height and length
                                // follow the same rule.
                                tankLitresText.value = spec.defaultTankLitres?.toString().orEmpty()
                                heightText.value = spec.defaultHeightM?.toString().orEmpty()
                                lengthText.value = spec.defaultLengthM?.toString().orEmpty()
                            } else {
                                // Only nickname and fuel are written here, so tank, height and
                                // length keep whatever text they held before the click.
                                nickname.value = spec.text
                                fuelType.value = VehicleSpecification.FUEL_TYPE_DIESEL
                            }
                        }
                    }
                }
                composer.N(cached)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = cached as () -> Unit
            h_2.e(composer)
            // This is added after the click block so that i_2.c receives the current onClick
            // together with the role from a_2.
            val contentModifier =
                i0_2.i(
                    q0_2.i(i_2.c(cardModifier, false, null, role, null, onClick, 11, null), outbackMinTap, 0f, 2, null),
                    androidx.compose.ui.unit.c_2.c(14f),
                    androidx.compose.ui.unit.c_2.c(10f),
                )
            val verticalArrangement = androidx.compose.foundation.layout.g_2.a.a()
            h_2.f(
                composer,
                1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo",
            )
            val measurePolicy = t_2.a(verticalArrangement, androidx.compose.ui.b_2.a.j(), composer, 6)
            h_2.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val compositeKeyHash = e_2.b(composer, 0).hashCode()
            val localMap = composer.I()
            val materialized = f_2.d(composer, contentModifier)
            val factory = androidx.compose.ui.node.g_2.b.b()
            h_2.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (composer.v() !is androidx.compose.runtime.a_2) {
                e_2.d()
            }
            composer.s()
            if (composer.m()) {
                composer.x(factory)
            } else {
                composer.L()
            }
            val updater = k0_2.a(composer)
            k0_2.d(updater, measurePolicy, androidx.compose.ui.node.g_2.b.d())
            k0_2.d(updater, localMap, androidx.compose.ui.node.g_2.b.f())
            k0_2.b(updater, compositeKeyHash, androidx.compose.ui.node.g_2.b.c())
            k0_2.c(updater, androidx.compose.ui.node.g_2.b.a())
            k0_2.d(updater, materialized, androidx.compose.ui.node.g_2.b.e())
            h_2.f(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            h_2.f(composer, -271863750, "C341@18352L10,341@18300L102:AddVehicleScreen.kt#epaldy")
            // The displayed text comes from the same humanChoiceLabel call that the click writes
            // to vehicleQuery.
            val label = spec.humanChoiceLabel()
            val style = q_2.a.d(composer, 6).b()
            androidx.compose.material3.k0_2.b(
                label, null, colors.textPrimary, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, style, composer, 0, 0, 131066,
            )
            h_2.e(composer)
            h_2.e(composer)
            composer.U()
            h_2.e(composer)
            h_2.e(composer)
            h_2.e(composer)
            composer.M()
            if (h_2.c()) {
                h_2.g()
            }
            return
        }
        // Reached only when composer.F returns false: no card or click handler is built.
        composer.C()
    }
}
