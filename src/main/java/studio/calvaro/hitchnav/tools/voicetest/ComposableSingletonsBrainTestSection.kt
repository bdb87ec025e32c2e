/*
 * Holds one prebuilt composable lambda that draws the fixed label "Test a spoken command" for
 * BrainTestSection. Because it lives in an object, it is created once and shared by every
 * composition that uses it, so no new lambda is made on each recomposition. When invoked, it asks
 * the composer whether to run. If it runs, it wraps a single Text call in optional trace events;
 * if not, it skips to the end of its group.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Shared composable lambda instances used by BrainTestSection.kt. */
internal object `ComposableSingletons$BrainTestSectionKt` {
    internal val `lambda$1837726643`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1837726643,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C115@4925L29:BrainTestSection.kt#4tkg8r")
            // The body runs unless changed and 3 equals 2. For changed = 2, (2 and 3) is 2, so the
            // first argument is false and 1 and 2 is 0. For changed = 1, the first argument is
            // true and the second is 1.
            if (composer.shouldExecute((changed and 3) != 2, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1837726643,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$BrainTestSectionKt.lambda\$1837726643.<anonymous> (BrainTestSection.kt:115)",
                    )
                }
                Text(
                    "Test a spoken command",
                    null,
                    0L,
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
                    null,
                    composer,
                    6,
                    0,
                    262142,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>
}
