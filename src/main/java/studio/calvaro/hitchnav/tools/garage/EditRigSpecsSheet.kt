/*
 * Supplies five fixed field texts for editing specs: usable tank in litres, fuel use per 100 km,
 * an optional battery size, optional engine and drivetrain notes, and an example note. It also
 * supplies the styled SAVE SPECS text. The five plain methods take composer and changed, while the
 * save text method also takes a row scope, so its field is a Function3. All six are wrapped once
 * with androidx.compose.runtime.internal.b_2.b under their own key and exposed by getters. These
 * strings are separate from the similar ones in the add-vehicle object, so rewording one leaves
 * the other unchanged.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.layout.n0_2
import androidx.compose.material3.k0_2
import androidx.compose.material3.q_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2
import androidx.compose.ui.text.font.k_2

import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.b_2
import kotlin.w_2

/** Field labels and the save button text of the rig specs sheet. */
object `ComposableSingletons$EditRigSpecsSheetKt` {
    /**
     * Every field here uses a positive key except the save text field. That field uses -1060289681
     * and so carries the underscore prefix.
     */
    private var `lambda$1353737482`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(1353737482,
        false, this::`lambda_1353737482$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$758716851`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(758716851,
        false, this::`lambda_758716851$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$1383928942`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(1383928942,
        false, this::`lambda_1383928942$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$2124565120`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(2124565120,
        false, this::`lambda_2124565120$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$2039755649`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(2039755649,
        false, this::`lambda_2039755649$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    /**
     * Wrapped with the same b_2.b call as the others, but cast to Function3 because its method
     * takes the n0_2 row scope before composer and changed.
     */
    private var `_lambda$_1060289681`: Function3<n0_2, g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(
        -1060289681, false,
        this::`lambda__1060289681$lambda$0` as Function3<n0_2, g_2, Int, w_2>) as Function3<n0_2, g_2, Int, w_2>

    /**
     * Tank label in the short form "(L)". The add-vehicle object words the same quantity as
     * "Usable fuel tank size (Litres)".
     */
    @JvmStatic
    private fun `lambda_1353737482$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C205@9728L23:EditRigSpecsSheet.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(1353737482, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$EditRigSpecsSheetKt.lambda$1353737482.<anonymous> (EditRigSpecsSheet.kt:205)")
            }
            k0_2.b("Usable tank (L)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Fuel use is asked as litres per 100 km.
     */
    @JvmStatic
    private fun `lambda_758716851$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C215@10283L26:EditRigSpecsSheet.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(758716851, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$EditRigSpecsSheetKt.lambda$758716851.<anonymous> (EditRigSpecsSheet.kt:215)")
            }
            k0_2.b("Fuel use (L/100km)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Battery size is optional here too, and no example value method follows it in this object.
     */
    @JvmStatic
    private fun `lambda_1383928942$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C270@13245L36:EditRigSpecsSheet.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(1383928942, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$EditRigSpecsSheetKt.lambda$1383928942.<anonymous> (EditRigSpecsSheet.kt:270)")
            }
            k0_2.b("Battery size (kWh, optional)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * The notes label is also optional; its example text is in the next method.
     */
    @JvmStatic
    private fun `lambda_2124565120$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C311@15109L44:EditRigSpecsSheet.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(2124565120, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$EditRigSpecsSheetKt.lambda$2124565120.<anonymous> (EditRigSpecsSheet.kt:311)")
            }
            k0_2.b("Engine / drivetrain notes (optional)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Example note naming a larger tank and a turbo upgrade.
     */
    @JvmStatic
    private fun `lambda_2039755649$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C312@15193L48:EditRigSpecsSheet.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(2039755649, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$EditRigSpecsSheetKt.lambda$2039755649.<anonymous> (EditRigSpecsSheet.kt:312)")
            }
            k0_2.b("e.g. Long-range 140L tank, turbo upgrade", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Builds the SAVE SPECS text with a style and a font-package value, unlike the five plain
     * labels.
     */
    @JvmStatic
    private fun `lambda__1060289681$lambda$0`(rowScope: n0_2, composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C365@18306L10,365@18265L93:EditRigSpecsSheet.kt#epaldy")
        // Uses a different check from the plain methods: mask 0x11 compared with 16. Worked
        // values: changed = 16 gives (16 and 0x11) = 16, so the first argument is false. changed =
        // 17 gives 17 and changed = 1 gives 1, so both make it true.
        if (composer.F((changed and 0x11) != 16, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1060289681, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$EditRigSpecsSheetKt.lambda$-1060289681.<anonymous> (EditRigSpecsSheet.kt:365)")
            }
            // The style is read from q_2.a.d(composer, 6).j() inside the emitting branch, so it is
            // fetched only when text is produced.
            val textStyle: androidx.compose.ui.text.g_2 = q_2.a.d(composer, 6).j()
            // Fills in k_2.h.a() and textStyle where the plain calls pass null. Its trailing
            // integers differ from theirs as well.
            k0_2.b("SAVE SPECS", null, 0L, null, 0L, null, k_2.h.a(), null, 0L, null, null, 0L, 0, false, 0, 0, null,
                textStyle, composer, 1572870, 0, 131006)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Returns the Function3 field, so callers must supply a row scope as the first argument.
     */
    fun `getLambda$_1060289681$app`(): Function3<n0_2, g_2, Int, w_2> {
        return `_lambda$_1060289681`
    }

    fun `getLambda$1353737482$app`(): b_2<g_2, Int, w_2> {
        return `lambda$1353737482`
    }

    fun `getLambda$1383928942$app`(): b_2<g_2, Int, w_2> {
        return `lambda$1383928942`
    }

    fun `getLambda$2039755649$app`(): b_2<g_2, Int, w_2> {
        return `lambda$2039755649`
    }

    fun `getLambda$2124565120$app`(): b_2<g_2, Int, w_2> {
        return `lambda$2124565120`
    }

    fun `getLambda$758716851$app`(): b_2<g_2, Int, w_2> {
        return `lambda$758716851`
    }
}
