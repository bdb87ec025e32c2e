/*
 * Supplies the styled NEXT text as a single row-scope method, wrapped once under key 1307903818
 * and returned by its getter.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.layout.n0_2
import androidx.compose.material3.k0_2
import androidx.compose.material3.q_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2
import androidx.compose.runtime.internal.b_2

import kotlin.jvm.functions.Function3
import kotlin.w_2

/** Text of the walkaround NEXT button. */
object `ComposableSingletons$WalkaroundSectionKt` {
    private var `lambda$1307903818`: Function3<n0_2, g_2, Int, w_2> = b_2.b(1307903818, false,
        this::`lambda_1307903818$lambda$0` as Function3<n0_2, g_2, Int, w_2>) as Function3<n0_2, g_2, Int, w_2>

    /**
     * Has the same shape as the garage button texts: the style comes from q_2.a.d(composer, 6).j()
     * and no font-package value is passed.
     */
    @JvmStatic
    private fun `lambda_1307903818$lambda$0`(rowScope: n0_2, composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C91@4106L10,91@4071L57:WalkaroundSection.kt#epaldy")
        // Worked values: changed = 16 gives false. changed = 17 gives (17 and 0x11) = 17, so the
        // first argument is true and the second is 1.
        if (composer.F((changed and 0x11) != 16, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(1307903818, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$WalkaroundSectionKt.lambda$1307903818.<anonymous> (WalkaroundSection.kt:91)")
            }
            k0_2.b("NEXT", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                q_2.a.d(composer, 6).j(), composer, 6, 0, 131070)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Returns the same instance on each call, since the private field is assigned only at
     * declaration.
     */
    fun `getLambda$1307903818$app`(): Function3<n0_2, g_2, Int, w_2> {
        return `lambda$1307903818`
    }
}
