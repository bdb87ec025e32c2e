/*
 * Draws one row of a lazy list of towed vehicles: a full-width card showing the item's
 * humanChoiceLabel that, when clicked, puts the item into pickedFlatTow and its label into
 * towedQuery. An instance is used as a four-argument function. It is called with a list scope, an
 * index, the composer and a changed bit mask, and the index selects the item from items. shapes
 * and colors only style the card and its text. The click lambda is kept through the composer and
 * rebuilt only when composer.k(item) reports a change.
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

/** Row of the towed-vehicle suggestion list: a clickable card showing the vehicle label. */
@Suppress("UnusedPrivateProperty")
class FlatTowItemContent(
    private val items: List<VehicleSpecification>,
    private val shapes: HitchNavShapeTokens,
    private val colors: HitchNavExtendedColors,
    private val pickedFlatTow: y_2,
    private val towedQuery: y_2,
) : c_2<b_2, Int, g_2, Int, Unit> {

    override fun invoke(scope: b_2, index: Int, composer: g_2, changed: Int) {
        h_2.d(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // dirty starts from changed. It gains 4 or 2 from composer.W(scope) only when bits 2 and 4
        // of changed are both clear, then 32 or 16 from composer.h(index) when bits 16 and 32 are
        // clear. For example, changed = 0 with W true and h false gives dirty = 4 + 16 = 20.
        var dirty =
            if ((changed and 6) == 0) {
                changed or if (composer.W(scope)) 4 else 2
            } else {
                changed
            }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.h(index)) 32 else 16
        }
        // The test is false only when bits 128, 16 and 2 are set and bit 1 is clear, since 146 =
        // 128 + 16 + 2. For dirty = 20 the mask leaves 16, so composer.F receives true.
        if (composer.F((dirty and 0x93) != 146, dirty and 1)) {
            if (h_2.c()) {
                h_2.h(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must lie inside items, or the list lookup throws before the card is built.
            val item = items[index]
            composer.X(-1331614907)
            h_2.d(composer, "CN(toad)*408@22489L189,402@22073L1050:AddVehicleScreen.kt#epaldy")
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
            h_2.f(composer, 1758172449, "CC(remember):AddVehicleScreen.kt#9igjgp")
            val invalid = composer.k(item)
            var cached = composer.f()
            // A new click lambda is built and handed to composer.N only when composer.k(item) is
            // true or composer.f() returned the g_2.a_4.a() marker. Otherwise the lambda read back
            // from composer.f() is reused.
            if (invalid || cached === g_2.a_4.a()) {
                // towedQuery gets the same humanChoiceLabel text the card displays, so the query
                // reads exactly like the tapped row.
                cached = {
                    pickedFlatTow.value = item
                    towedQuery.value = item.humanChoiceLabel()
                }
                composer.N(cached)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = cached as () -> Unit
            h_2.e(composer)
            // This is built after onClick because i_2.c takes that lambda and the role.
            // outbackMinTap and the 14 and 10 values are then applied on top of the clickable
            // card.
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
            h_2.f(composer, 1694434499, "C416@23039L10,416@22987L102:AddVehicleScreen.kt#epaldy")
            val label = item.humanChoiceLabel()
            val style = q_2.a.d(composer, 6).b()
            androidx.compose.material3.k0_2.b(
                label, null, colors.textPrimary, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, style, composer, 0, 0, 131066,
            )
            // Each h_2.e closes one h_2.f, innermost first, with composer.U between the second and
            // third. This order has to mirror the opening calls above.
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
        // Reached only when composer.F returns false: no card is built and only composer.C runs.
        composer.C()
    }
}
