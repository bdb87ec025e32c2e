/*
 * Builds one saved-trip card from summary, colors and repository each time it is invoked with a
 * v_2 scope, the `$composer` and the `$changed` flags. The body creates three nodes in a fixed
 * order. The outer node holds a second node, built with a 1.0f weight, that shows the title and
 * the stop count. The third node holds LOAD and DEL buttons whose lambdas call
 * repository.loadSavedTrip or repository.deleteSavedTrip with summary. Every h_2.f call and every
 * `$composer`.s() is matched later by an h_2.e or `$composer`.U() in reverse order, so any new
 * content must go between the matching pair.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.foundation.layout.l0_2
import androidx.compose.foundation.layout.n0_2
import androidx.compose.foundation.layout.o0_2
import androidx.compose.foundation.layout.q0_2
import androidx.compose.foundation.layout.t_2
import androidx.compose.foundation.layout.v_2
import androidx.compose.material3.q_2
import androidx.compose.runtime.e_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2
import androidx.compose.runtime.k0_2
import androidx.compose.ui.b_2
import androidx.compose.ui.f_2
import androidx.compose.ui.text.font.k_2
import androidx.compose.ui.unit.c_2
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.tabular

// Card content for a saved trip: title and stop count, followed by LOAD and DEL buttons.
internal class StopSummaryContent(
    private val summary: SavedTripSummary,
    private val colors: HitchNavExtendedColors,
    private val repository: TripPlannerRepository,
) : Function3<v_2, g_2, Int, Unit> {
    /**
     * p1 is never read: p2 is the composer that every call below receives, and p3 holds the change
     * bits that decide whether the body runs.
     */
    override fun invoke(
        p1: v_2,
        p2: g_2,
        p3: Int,
    ) {
        val `$composer` = p2
        val `$changed` = p3
        // This runs on every call, before the skip check, so both the full path and the short path
        // at the end follow it.
        h_2.d(`$composer`, "C698@38444L1145:TripPlannerScreen.kt#frk5ms")
        // 0x11 is 17, so the first argument is false only when `$changed` has bit 16 set and bit 1
        // clear. For example, 16 gives 16 and 17 = 16, so the result is false, while 0 or 17 give
        // true; the low bit is passed separately.
        if (`$composer`.F((`$changed` and 0x11) != 16, `$changed` and 1)) {
            // This h_2.h call and the h_2.g call near the end sit behind the same h_2.c() check.
            if (h_2.c()) {
                h_2.h(
                    -996875199,
                    `$changed`,
                    -1,
                    "studio.calvaro.hitchnav.tools.trip.TripPlannerScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TripPlannerScreen.kt:698)",
                )
            }
            val modifier =
                q0_2.f(
                    androidx.compose.ui.g_2.a,
                    0f,
                    1,
                    null,
                )
            val verticalAlignment = b_2.a.h()
            val horizontalArrangement = androidx.compose.foundation.layout.g_2.a.d()
            h_2.f(`$composer`, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
            // The measure policy is built from the alignment and arrangement just read, with 54 as
            // the flags argument. It must exist before the node step because the updater stores it
            // right after.
            val measurePolicy = l0_2.a(horizontalArrangement, verticalAlignment, `$composer`, 54)
            h_2.f(`$composer`, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            // The key hash, local map and materialized modifier are all read before the node step,
            // because the updater writes them into the node afterwards.
            val currentCompositeKeyHash = e_2.b(`$composer`, 0).hashCode()
            val localMap = `$composer`.I()
            val modifier2 = f_2.d(`$composer`, modifier)
            val factory = androidx.compose.ui.node.g_2.b.b()
            h_2.f(`$composer`, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            // When `$composer`.v() is not an androidx.compose.runtime.a_2, e_2.d() runs before the
            // node step continues.
            if (`$composer`.v() !is androidx.compose.runtime.a_2) {
                e_2.d()
            }
            `$composer`.s()
            // factory is handed to x() only when m() is true. The other branch calls L() and never
            // uses factory.
            if (`$composer`.m()) {
                `$composer`.x(factory)
            } else {
                `$composer`.L()
            }
            // The updater writes to five distinct g_2.b slots: measure policy, local map, key
            // hash, a k0_2.c slot, and the modifier last.
            val rowUpdater =
                k0_2.a(`$composer`)
            k0_2.d(rowUpdater, measurePolicy, androidx.compose.ui.node.g_2.b.d())
            k0_2.d(rowUpdater, localMap, androidx.compose.ui.node.g_2.b.f())
            k0_2.b(rowUpdater, currentCompositeKeyHash, androidx.compose.ui.node.g_2.b.c())
            k0_2.c(rowUpdater, androidx.compose.ui.node.g_2.b.a())
            k0_2.d(rowUpdater, modifier2, androidx.compose.ui.node.g_2.b.e())
            h_2.f(`$composer`, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScope: n0_2 = o0_2.a
            h_2.f(`$composer`, -341382707, "C703@38762L397,707@39196L359:TripPlannerScreen.kt#frk5ms")
            // This is built through rowScope with 1.0f and false, and later becomes the second
            // node's modifier as modifier3.
            val weightedModifier =
                n0_2.b(
                    rowScope,
                    androidx.compose.ui.g_2.a,
                    1.0f,
                    false,
                    2,
                    null,
                )
            h_2.f(
                `$composer`,
                1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo",
            )
            // The second node gets its own measure policy from g_2.a.g() and b_2.a.j() with flags
            // 0, and is then set up by the same steps as the outer node.
            val measurePolicy2 =
                t_2.a(
                    androidx.compose.foundation.layout.g_2.a
                        .g(),
                    b_2.a.j(),
                    `$composer`,
                    0,
                )
            h_2.f(`$composer`, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            // The same order applies here: key hash, local map and modifier first, then the node
            // step, then the updater writes.
            val currentCompositeKeyHash2 = e_2.b(`$composer`, 0).hashCode()
            val localMap2 = `$composer`.I()
            val modifier3 = f_2.d(`$composer`, weightedModifier)
            val factory2 = androidx.compose.ui.node.g_2.b.b()
            h_2.f(`$composer`, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (`$composer`.v() !is androidx.compose.runtime.a_2) {
                e_2.d()
            }
            `$composer`.s()
            if (`$composer`.m()) {
                `$composer`.x(factory2)
            } else {
                `$composer`.L()
            }
            val columnUpdater =
                k0_2.a(`$composer`)
            k0_2.d(columnUpdater, measurePolicy2, androidx.compose.ui.node.g_2.b.d())
            k0_2.d(columnUpdater, localMap2, androidx.compose.ui.node.g_2.b.f())
            k0_2.b(columnUpdater, currentCompositeKeyHash2, androidx.compose.ui.node.g_2.b.c())
            k0_2.c(columnUpdater, androidx.compose.ui.node.g_2.b.a())
            k0_2.d(columnUpdater, modifier3, androidx.compose.ui.node.g_2.b.e())
            h_2.f(`$composer`, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScope: v_2 = androidx.compose.foundation.layout.w_2.a
            h_2.f(`$composer`, 1758256870, "C704@38883L10,704@38843L120,705@39060L10,705@39004L117:TripPlannerScreen.kt#frk5ms")
            // The title is shown exactly as stored, in colors.textPrimary with appFamily; an empty
            // title still produces a text call.
            val title = summary.title
            val typography = q_2.a.d(`$composer`, 6).o()
            val appFamily = k_2.h.a()
            androidx.compose.material3.k0_2.b(
                title,
                null,
                colors.textPrimary,
                null,
                0L,
                null,
                appFamily,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                typography,
                `$composer`,
                1572864,
                0,
                131002,
            )
            // The count comes straight from summary.stops.size: three stops give "3 stops" and
            // none give "0 stops".
            val str =
                summary.stops.size.toString() + " stops"
            // The count's style is the q_2.a.d(...).c() style passed through tabular, drawn in
            // colors.textSecondary.
            val tabularStyle = tabular(q_2.a.d(`$composer`, 6).c())
            androidx.compose.material3.k0_2.b(
                str,
                null,
                colors.textSecondary,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                tabularStyle,
                `$composer`,
                0,
                0,
                131066,
            )
            // These calls close the second node in reverse: h_2.e for the two h_2.f calls after
            // its updater, U() for its node step, then h_2.e for the three h_2.f calls before it.
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            `$composer`.U()
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            // The 8f value goes through c_2.c and then g_2.a.n to set the horizontal arrangement
            // of the LOAD and DEL node.
            val spacing =
                c_2.c(8f)
            val horizontalArrangement2 = androidx.compose.foundation.layout.g_2.a.n(spacing)
            h_2.f(`$composer`, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
            val modifier4 = androidx.compose.ui.g_2.a
            val verticalAlignment2 = b_2.a.k()
            val measurePolicy3 = l0_2.a(horizontalArrangement2, verticalAlignment2, `$composer`, 6)
            h_2.f(`$composer`, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            // The third node repeats the same steps, with its modifier taken directly from the
            // base androidx.compose.ui.g_2.a.
            val currentCompositeKeyHash3 = e_2.b(`$composer`, 0).hashCode()
            val localMap3 = `$composer`.I()
            val modifier5 = f_2.d(`$composer`, modifier4)
            val factory3 = androidx.compose.ui.node.g_2.b.b()
            h_2.f(`$composer`, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (`$composer`.v() !is androidx.compose.runtime.a_2) {
                e_2.d()
            }
            `$composer`.s()
            if (`$composer`.m()) {
                `$composer`.x(factory3)
            } else {
                `$composer`.L()
            }
            val buttonRowUpdater =
                k0_2.a(`$composer`)
            k0_2.d(buttonRowUpdater, measurePolicy3, androidx.compose.ui.node.g_2.b.d())
            k0_2.d(buttonRowUpdater, localMap3, androidx.compose.ui.node.g_2.b.f())
            k0_2.b(buttonRowUpdater, currentCompositeKeyHash3, androidx.compose.ui.node.g_2.b.c())
            k0_2.c(buttonRowUpdater, androidx.compose.ui.node.g_2.b.a())
            k0_2.d(buttonRowUpdater, modifier5, androidx.compose.ui.node.g_2.b.e())
            h_2.f(`$composer`, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScope2: n0_2 = o0_2.a
            h_2.f(`$composer`, -2099448917, "C708@39337L46,708@39294L89,709@39466L51,709@39424L93:TripPlannerScreen.kt#frk5ms")
            h_2.f(`$composer`, -1453196281, "CC(remember):TripPlannerScreen.kt#9igjgp")
            // Kotlin's Boolean or does not short-circuit, so k() runs for both repository and
            // summary on every pass, and the sequence of checks stays the same each time.
            val loadInvalid = `$composer`.k(repository) or `$composer`.k(summary)
            var loadAction = `$composer`.f()
            // A new lambda is built and stored with N() when either k() check is true or when f()
            // returns g_2.a_4.a(). Otherwise the lambda from f() is reused.
            if (loadInvalid || loadAction == g_2.a_4.a()) {
                loadAction = { repository.loadSavedTrip(summary) }
                `$composer`.N(loadAction)
            }
            val onLoad = loadAction as () -> Unit
            h_2.e(`$composer`)
            // The LOAD button gets true and onLoad, which calls repository.loadSavedTrip(summary)
            // for this card's trip.
            SmallReorderButton(
                "LOAD",
                true,
                onLoad,
                `$composer`,
                54,
            )
            h_2.f(`$composer`, -1453192148, "CC(remember):TripPlannerScreen.kt#9igjgp")
            // The delete lambda follows the same check-and-store pattern. It captures the same
            // repository and summary, so both buttons act on this card's trip.
            val deleteInvalid = `$composer`.k(repository) or `$composer`.k(summary)
            var deleteAction = `$composer`.f()
            if (deleteInvalid || deleteAction == g_2.a_4.a()) {
                deleteAction = { repository.deleteSavedTrip(summary) }
                `$composer`.N(deleteAction)
            }
            val onDelete = deleteAction as () -> Unit
            h_2.e(`$composer`)
            SmallReorderButton(
                "DEL",
                true,
                onDelete,
                `$composer`,
                54,
            )
            // The first six calls close the button node and the next six close the outer node,
            // each in reverse order of entry.
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            `$composer`.U()
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            `$composer`.U()
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            h_2.e(`$composer`)
            // Both branches return; h_2.g runs only when h_2.c() is true, matching the h_2.h call
            // made at entry.
            if (h_2.c()) {
                h_2.g()
                return
            }
            return
        }
        // This is reached only when the skip check is false, and none of the card's nodes are
        // built on this path.
        `$composer`.C()
    }
}
