/*
 * Builds one row of a lazy list of system messages: invoke takes the item scope, the row position,
 * a g_2 and an Int bitmask, reads the notice at that position and hands it to
 * OfficialSystemMessageCard. The bitmask is first completed for the scope and the index, and then
 * decides whether the row body runs or only C is called. Two callbacks go with the card. Each is
 * read back through f and replaced through N only when its inputs are flagged or nothing usable
 * was stored. The X call before the body is matched by M after it.
 */
package studio.calvaro.hitchnav.tools.community

import android.content.Context
import androidx.compose.foundation.lazy.b_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.y_2
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.a_2
import kotlin.jvm.functions.c_2

class SystemMessageItemContent(
    private val items: List<SystemMessageItem>,
    private val context: Context,
    private val systemMessagesDelegate: y_2
) : c_2<b_2, Int, g_2, Int, Unit> {
    override fun invoke(p1: b_2, p2: Int, p3: g_2, p4: Int) {


        var changed: Int
        val index: Int
        val itemScope: b_2
        var composer: g_2

        itemScope = p1
        index = p2
        composer = p3
        changed = p4
        androidx.compose.runtime.h_2.d(
            composer,
            "CN(it)178@8834L22:LazyDsl.kt#428nma"
        )

        var changed1 = changed

        // Compare the item scope and index only when the caller has not already marked them.
        if ((changed1 and 6) == 0) {
            changed1 = changed1 or if (composer.W(itemScope))
                4
            else
                2
        }
        // Bits 16 and 32 record the index in the same way that bits 2 and 4 record the scope. A
        // caller passing p4 = 0 gets both pairs filled here: for example, 2 | 16 = 18 when W and h
        // both return false.
        if ((changed1 and 48) == 0) {
            changed1 = changed1 or if (composer.h(index))
                32
            else
                16
        }
        // The first argument is false only when the masked bits equal 146, that is 128 + 16 + 2
        // set and bit 1 clear. In the example of 18, 18 and 147 = 18, so true is passed.
        if (composer.F(
                (changed1 and 147) != 146,
                changed1 and 1
        )
        ) {
            if (androidx.compose.runtime.h_2.c())
                // This call and the g() call at the end are guarded by the same c() check, so they
                // run as a pair.
                androidx.compose.runtime.h_2.h(
                    802480018,
                    changed1,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            // An index outside items throws here, before any callback is built.
            val notice =
                items[index]
            composer.X(-1187277090)
            androidx.compose.runtime.h_2.d(
                composer,
                "CN(notice)*192@8005L196,197@8235L188,190@7909L532:BushTelegraphScreen.kt#cgq7me"
            )
            androidx.compose.runtime.h_2.f(
                composer,
                -2116506507,
                "CC(remember):BushTelegraphScreen.kt#9igjgp"
            )

            // With changed1 and 14 equal to 4, 4 xor 6 = 2, so W is skipped, but (changed1 and 6)
            // == 4 makes invalid true. With it equal to 2, 2 xor 6 = 4, neither clause holds, and
            // only k(context) can force a rebuild.
            val invalid = ((((changed1 and 14) xor 6) > 4 && composer.W(itemScope)) || (changed1 and 6) == 4) or
                composer.k(context)
            var value = composer.f()
            // When neither condition holds, the object that f returns from an earlier pass is
            // reused, so cardCallback keeps the same instance across passes.
            if (invalid || value == g_2.a_4.a()) {
                value = SystemMessageCardCallback(itemScope, context)
                composer.N(value)
            }
            val cardCallback = value as Function1<kotlinx.coroutines.h_2, Unit>
            androidx.compose.runtime.h_2.e(composer)
            androidx.compose.runtime.h_2.f(
                composer,
                -2116499155,
                "CC(remember):BushTelegraphScreen.kt#9igjgp"
            )

            // systemMessagesDelegate is not part of this check, so only a flagged change to
            // context or notice produces a new action callback.
            val invalid1 = composer.k(context) or composer.k(notice)
            var value1 = composer.f()
            if (invalid1 || value1 == g_2.a_4.a()) {
                value1 = SystemMessageActionCallback(
                    context,
                    notice,
                    systemMessagesDelegate
                )
                composer.N(value1)
            }
            val actionCallback = value1 as a_2<Unit>
            androidx.compose.runtime.h_2.e(composer)
            OfficialSystemMessageCard(
                notice,
                cardCallback,
                actionCallback,
                composer,
                SystemMessageItem.`$stable`
            )
            composer.M()
            if (androidx.compose.runtime.h_2.c())
                androidx.compose.runtime.h_2.g()
        } else {
            // This branch runs when F returns false: no notice is read and no card is built.
            composer.C()
        }
    }
}
