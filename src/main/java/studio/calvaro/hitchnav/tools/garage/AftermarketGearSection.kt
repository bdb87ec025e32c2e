/*
 * Supplies thirteen fixed texts for aftermarket gear: suspension lift and tyre lift gain in
 * millimetres, tape height and tape length in metres, a combined GVM/GCM weight in tonnes, and
 * Make, Model and Year labels. Most of these labels are followed by a method holding an example
 * value. Each private field wraps a static method with androidx.compose.runtime.internal.b_2.b
 * under an integer key, and a public getter exposes it. When invoked, a method calls h_2.d, then
 * either hands its string to k0_2.b or, when composer.F returns false, calls only composer.C. Keys
 * here are both positive and negative, which changes how the field names are spelled.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.material3.k0_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2

import kotlin.jvm.functions.b_2
import kotlin.w_2

/** Label and placeholder texts shown in the aftermarket gear fields. */
object `ComposableSingletons$AftermarketGearSectionKt` {
    /**
     * A positive key keeps a plain name, so key 1654287051 lives in `lambda$1654287051`. The
     * negative key on the next field, -815044468, becomes `_lambda$_815044468`. A getter must read
     * the field with the matching spelling.
     */
    private var `lambda$1654287051`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(1654287051,
        false, this::`lambda_1654287051$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    /**
     * Fields come in label and example pairs in declaration order. This one pairs "e.g. 50" with
     * the suspension lift label above.
     */
    private var `_lambda$_815044468`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-815044468,
        false, this::`lambda__815044468$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$1033693044`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(1033693044,
        false, this::`lambda_1033693044$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `_lambda$_1171949323`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1171949323,
        false, this::`lambda__1171949323$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$1419013513`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(1419013513,
        false, this::`lambda_1419013513$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    /**
     * Holds "e.g. 3.15", the example for the tape height field above.
     */
    private var `_lambda$_1050318006`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1050318006,
        false, this::`lambda__1050318006$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$798419506`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(798419506,
        false, this::`lambda_798419506$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    /**
     * Holds "e.g. 12.50", the example for the tape length field above.
     */
    private var `_lambda$_1407222861`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1407222861,
        false, this::`lambda__1407222861$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    /**
     * The weight label's example field follows this one. After it come the Make, Model and Year
     * fields, which have no example fields.
     */
    private var `_lambda$_1282534010`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1282534010,
        false, this::`lambda__1282534010$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$1947466055`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(1947466055,
        false, this::`lambda_1947466055$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$1183739975`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(1183739975,
        false, this::`lambda_1183739975$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    private var `lambda$563145968`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(563145968,
        false, this::`lambda_563145968$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>
    /**
     * This is the last field initialized. All thirteen are set in order when the object is first
     * used and are never reassigned here.
     */
    private var `_lambda$_1439165361`: b_2<g_2, Int, w_2> = androidx.compose.runtime.internal.b_2.b(-1439165361,
        false, this::`lambda__1439165361$lambda$0` as b_2<g_2, Int, w_2>) as b_2<g_2, Int, w_2>

    /**
     * Label for the lift added by suspension, in millimetres, the same unit as the tyre lift gain
     * label further down.
     */
    @JvmStatic
    private fun `lambda_1654287051$lambda$0`(composer: g_2, changed: Int): w_2 {
        // Called on both branches, ahead of the F check.
        h_2.d(composer, "C245@10798L28:AftermarketGearSection.kt#epaldy")
        // Worked values: changed = 1 gives (1 and 3) = 1, which is not 2, so the first argument is
        // true and the second is 1. changed = 6 gives (6 and 3) = 2, so the first argument is
        // false and the second is 0.
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                // Only reached when h_2.c() is true. The key argument repeats the field's key
                // 1654287051, and the trailing string names this object and method.
                h_2.h(1654287051, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$1654287051.<anonymous> (AftermarketGearSection.kt:245)")
            }
            // The k0_2.b call sits between the guarded h_2.h and h_2.g calls. Moving it outside
            // that bracket changes what those calls enclose.
            k0_2.b("Suspension lift (mm)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            // On the skipped path composer.C() runs and no string reaches k0_2.b.
            composer.C()
        }
        return w_2.a
    }

    /**
     * Example value for suspension lift as a bare number; the millimetre unit comes only from the
     * label.
     */
    @JvmStatic
    private fun `lambda__815044468$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C246@10862L15:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-815044468, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$-815044468.<anonymous> (AftermarketGearSection.kt:246)")
            }
            // Uses the same literal arguments as the label call above; only the string differs.
            k0_2.b("e.g. 50", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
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
     * Label for the height gained from tyres, in millimetres.
     */
    @JvmStatic
    private fun `lambda_1033693044$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C260@11501L27:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(1033693044, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$1033693044.<anonymous> (AftermarketGearSection.kt:260)")
            }
            k0_2.b("Tyre lift gain (mm)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Example "25" for the tyre lift gain. Like "50" above, it carries no unit.
     */
    @JvmStatic
    private fun `lambda__1171949323$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C261@11564L15:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1171949323, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$-1171949323.<anonymous> (AftermarketGearSection.kt:261)")
            }
            k0_2.b("e.g. 25", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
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
     * Tape height in metres, the first of two tape measurements.
     */
    @JvmStatic
    private fun `lambda_1419013513$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C316@14317L23:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(1419013513, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$1419013513.<anonymous> (AftermarketGearSection.kt:316)")
            }
            k0_2.b("Tape height (m)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
     * The example "3.15" uses two decimals, which is metres to the centimetre.
     */
    @JvmStatic
    private fun `lambda__1050318006$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C317@14376L17:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1050318006, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$-1050318006.<anonymous> (AftermarketGearSection.kt:317)")
            }
            k0_2.b("e.g. 3.15", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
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
     * Tape length in metres, paired with the "12.50" example in the next method.
     */
    @JvmStatic
    private fun `lambda_798419506$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C331@15061L23:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(798419506, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$798419506.<anonymous> (AftermarketGearSection.kt:331)")
            }
            k0_2.b("Tape length (m)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
    private fun `lambda__1407222861$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C332@15120L18:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1407222861, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$-1407222861.<anonymous> (AftermarketGearSection.kt:332)")
            }
            k0_2.b("e.g. 12.50", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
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
     * Weight label for GVM or GCM in tonnes. The 50 t ceiling appears only in this text, and
     * nothing in this object checks a value against it.
     */
    @JvmStatic
    private fun `lambda__1282534010$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C344@15546L51:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1282534010, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$-1282534010.<anonymous> (AftermarketGearSection.kt:344)")
            }
            k0_2.b("Total GVM / GCM weight (tonnes, up to 50 t)", null, 0L, null, 0L, null, null, null, 0L, null, null,
                0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * One example covers both ends of the range, "5.8" and "42.5", and each is within the 50 t
     * stated in the label.
     */
    @JvmStatic
    private fun `lambda_1947466055$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C345@15629L24:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(1947466055, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$1947466055.<anonymous> (AftermarketGearSection.kt:345)")
            }
            k0_2.b("e.g. 5.8 or 42.5", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
     * Make label. Like the Model and Year methods below it, it has no separate example text.
     */
    @JvmStatic
    private fun `lambda_1183739975$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C388@17730L12:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(1183739975, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$1183739975.<anonymous> (AftermarketGearSection.kt:388)")
            }
            k0_2.b("Make", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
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
     * Model label, the middle of the Make, Model and Year trio.
     */
    @JvmStatic
    private fun `lambda_563145968$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C397@18068L13:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(563145968, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$563145968.<anonymous> (AftermarketGearSection.kt:397)")
            }
            k0_2.b("Model", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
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
     * Year label and the last method in the object; its structure is the same as every other
     * method here.
     */
    @JvmStatic
    private fun `lambda__1439165361$lambda$0`(composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C406@18405L12:AftermarketGearSection.kt#epaldy")
        if (composer.F((changed and 3) != 2, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1439165361, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$AftermarketGearSectionKt.lambda$-1439165361.<anonymous> (AftermarketGearSection.kt:406)")
            }
            k0_2.b("Year", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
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
     * Getters are sorted by name, so all the negative-key getters come first. This one returns the
     * tape height example field, "e.g. 3.15".
     */
    fun `getLambda$_1050318006$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1050318006`
    }

    fun `getLambda$_1171949323$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1171949323`
    }

    fun `getLambda$_1282534010$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1282534010`
    }

    fun `getLambda$_1407222861$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1407222861`
    }

    fun `getLambda$_1439165361$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_1439165361`
    }

    fun `getLambda$_815044468$app`(): b_2<g_2, Int, w_2> {
        return `_lambda$_815044468`
    }

    /**
     * First positive-key getter; it returns the tyre lift gain label field.
     */
    fun `getLambda$1033693044$app`(): b_2<g_2, Int, w_2> {
        return `lambda$1033693044`
    }

    fun `getLambda$1183739975$app`(): b_2<g_2, Int, w_2> {
        return `lambda$1183739975`
    }

    fun `getLambda$1419013513$app`(): b_2<g_2, Int, w_2> {
        return `lambda$1419013513`
    }

    fun `getLambda$1654287051$app`(): b_2<g_2, Int, w_2> {
        return `lambda$1654287051`
    }

    fun `getLambda$1947466055$app`(): b_2<g_2, Int, w_2> {
        return `lambda$1947466055`
    }

    fun `getLambda$563145968$app`(): b_2<g_2, Int, w_2> {
        return `lambda$563145968`
    }

    /**
     * Last getter; it returns the tape length label field.
     */
    fun `getLambda$798419506$app`(): b_2<g_2, Int, w_2> {
        return `lambda$798419506`
    }
}
