/*
 * Supplies seven fixed texts for a vehicle entry form: a make, model and year search prompt, a
 * nickname label, roof height and total length in metres, usable fuel tank size in litres, an
 * optional battery capacity and an example battery value. Each private field wraps one static
 * method through androidx.compose.runtime.internal.b_2.b under an integer key, and a public getter
 * returns that field. Every method takes the same path: h_2.d runs first, then composer.F decides
 * whether the string goes to k0_2.b or only composer.C runs. A field's name, its b_2.b call and
 * its method's h_2.h call all carry the same key.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.material3.k0_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2

import kotlin.jvm.functions.b_2
import kotlin.w_2

/** Label and placeholder texts shown in the add-vehicle form fields. */
object `ComposableSingletons$AddVehicleScreenKt` {
    /**
     * A negative key gives the field and getter names a leading underscore, so key -1405625216 is
     * stored in `_lambda$_1405625216` and read through `getLambda$_1405625216$app`. The false
     * argument and the cast are the same for every field here. Only the key and the target method
     * change.
     */
    private var `_lambda$_1405625216`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1405625216,
        false, this::`lambda__1405625216$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    /**
     * Fields are private and assigned only here, in declaration order, when the object is first
     * loaded. Each getter therefore returns the same instance on every call.
     */
    private var `_lambda$_920988385`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-920988385,
        false, this::`lambda__920988385$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `_lambda$_1224691878`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1224691878,
        false, this::`lambda__1224691878$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `_lambda$_1642624957`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1642624957,
        false, this::`lambda__1642624957$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `_lambda$_1651622712`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1651622712,
        false, this::`lambda__1651622712$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `_lambda$_1395913103`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1395913103,
        false, this::`lambda__1395913103$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `_lambda$_2099309360`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-2099309360,
        false, this::`lambda__2099309360$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>

    /**
     * Emits the search prompt, which names make, model and year and gives sample vehicles. Its
     * steps are the template that the six methods below repeat with other keys and strings.
     */
    @JvmStatic
    private fun `lambda__1405625216$lambda$0`(composer: g_2, changed: Int): w_2 {
        // Runs before the branch, so it is called even when no text is emitted.
        h_2.d(composer, "C309@16144L61:AddVehicleScreen.kt#epaldy")
        // Worked values: changed = 2 gives (2 and 3) = 2, so the first argument is false and the
        // second is 0. changed = 3 gives true and 1, and changed = 0 gives true and 0. Only F's
        // return value picks the branch.
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                // Passes the same key as the field, the raw changed value and -1, then a
                // description string. h_2.c() is checked again before the matching h_2.g().
                h_2.h(-1405625216, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AddVehicleScreenKt.lambda$-1405625216.<anonymous> (AddVehicleScreen.kt:309)")
            }
            // Only the string varies between methods. Every other argument is the same literal in
            // all seven, with composer and three trailing integers passed last.
            k0_2.b("Search make, model, or year (e.g. CR-V, Prado, HiLux)", null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            // On this branch no text is produced, and composer.C() is the only call.
            composer.C()
        }
        // Every method returns w_2.a, whichever branch ran.
        return w_2.a
    }

    /**
     * Label for a nickname or custom name, offered as an alternative to the searched make and
     * model.
     */
    @JvmStatic
    private fun `lambda__920988385$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C426@23420L39:AddVehicleScreen.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-920988385, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AddVehicleScreenKt.lambda$-920988385.<anonymous> (AddVehicleScreen.kt:426)")
            }
            k0_2.b("Nickname or custom vehicle name", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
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
     * Asks for roof height in metres, the same unit as the total length label in the next method.
     */
    @JvmStatic
    private fun `lambda__1224691878$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C439@24079L23:AddVehicleScreen.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1224691878, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AddVehicleScreenKt.lambda$-1224691878.<anonymous> (AddVehicleScreen.kt:439)")
            }
            k0_2.b("Roof height (m)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    @JvmStatic
    private fun `lambda__1642624957$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C449@24674L24:AddVehicleScreen.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1642624957, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AddVehicleScreenKt.lambda$-1642624957.<anonymous> (AddVehicleScreen.kt:449)")
            }
            k0_2.b("Total length (m)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
     * The tank label asks for usable size and spells out Litres in full.
     */
    @JvmStatic
    private fun `lambda__1651622712$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C560@30918L38:AddVehicleScreen.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1651622712, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AddVehicleScreenKt.lambda$-1651622712.<anonymous> (AddVehicleScreen.kt:560)")
            }
            k0_2.b("Usable fuel tank size (Litres)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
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
     * The battery label marks the field optional. The next method supplies "e.g. 75" with no unit,
     * so the kWh unit appears only in this label.
     */
    @JvmStatic
    private fun `lambda__1395913103$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C578@31891L40:AddVehicleScreen.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1395913103, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AddVehicleScreenKt.lambda$-1395913103.<anonymous> (AddVehicleScreen.kt:578)")
            }
            k0_2.b("Battery capacity (kWh, optional)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    @JvmStatic
    private fun `lambda__2099309360$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C579@31983L15:AddVehicleScreen.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-2099309360, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AddVehicleScreenKt.lambda$-2099309360.<anonymous> (AddVehicleScreen.kt:579)")
            }
            k0_2.b("e.g. 75", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Getters are sorted by key text rather than by field order, so this first getter returns the
     * roof-height field. Match a getter to its field by the number, not by position.
     */
    fun `getLambda$_1224691878$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1224691878`
    }

    fun `getLambda$_1395913103$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1395913103`
    }

    fun `getLambda$_1405625216$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1405625216`
    }

    fun `getLambda$_1642624957$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1642624957`
    }

    fun `getLambda$_1651622712$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1651622712`
    }

    fun `getLambda$_2099309360$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_2099309360`
    }

    fun `getLambda$_920988385$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_920988385`
    }
}
