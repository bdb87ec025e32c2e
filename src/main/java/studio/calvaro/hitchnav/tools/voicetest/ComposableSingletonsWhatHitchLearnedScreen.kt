/*
 * Keeps the fixed parts of WhatHitchLearnedScreen as shared composable lambdas: an explanatory
 * notice, the clear-all label, four section headers, the empty-state message and a Delete label.
 * Lambdas with a LazyItemScope receiver fit lazy-list items and those with a RowScope receiver fit
 * row content; neither receiver is read. Each lambda records source information and lets
 * shouldExecute decide from its changed bits whether to run. It then either draws its content
 * between optional trace events or skips to the end of its group, so the earlier output stays. The
 * section headers all go through SectionTitle, so the header look is set there, not in this
 * object.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

/** Shared composable lambda instances used by WhatHitchLearnedScreen.kt. */
internal object `ComposableSingletons$WhatHitchLearnedScreenKt` {
    /**
     * Privacy notice shown as a lazy-list item. It names hitch_voice_memory.db and tells the user
     * the data stays on the phone. If the storage file changes, this wording has to change with
     * it, because nothing here checks it.
     */
    internal val `lambda$-1586939900`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1586939900,
            false,
        ) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C65@3021L10,66@3085L11,62@2769L362:WhatHitchLearnedScreen.kt#4tkg8r")
            // For changed = 17, (17 and 0x11) is 17, which is not 16, so the first argument is
            // true and 1 and 17 is 1.
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1586939900,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$WhatHitchLearnedScreenKt.lambda\$-1586939900.<anonymous> (WhatHitchLearnedScreen.kt:62)",
                    )
                }
                // Style and colour come from MaterialTheme on every run, so the notice follows the
                // active theme. The style is read into a local first and the colour inline.
                val bodyMedium = MaterialTheme.typography(composer, 6).c()
                Text(
                    "Everything below is stored only on this phone in hitch_voice_memory.db. Delete anything that is wrong, or clear it all before handing the vehicle over.",
                    null,
                    MaterialTheme.colorScheme(composer, 6).h(),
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
                    bodyMedium,
                    composer,
                    0,
                    0,
                    131066,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Label "Clear all learned voice memory" for a row slot. No clearing logic lives here; this
     * lambda only draws the text.
     */
    internal val `lambda$1353048427`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1353048427,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C79@3610L38:WhatHitchLearnedScreen.kt#4tkg8r")
            // For changed = 0, (0 and 0x11) is 0, which is not 16, so the first argument is true
            // while 1 and 0 is 0.
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1353048427,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$WhatHitchLearnedScreenKt.lambda\$1353048427.<anonymous> (WhatHitchLearnedScreen.kt:79)",
                    )
                }
                // Only the string is given, and no style or colour is read for this label, unlike
                // the notice above.
                Text(
                    "Clear all learned voice memory",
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
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Header for the accent and ASR section. It hands the title to SectionTitle with 6 as the last
     * argument, the same value every header lambda passes, so the four headers are called
     * identically.
     */
    internal val `lambda$1633083039`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1633083039,
            false,
        ) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C82@3729L34:WhatHitchLearnedScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1633083039,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$WhatHitchLearnedScreenKt.lambda\$1633083039.<anonymous> (WhatHitchLearnedScreen.kt:82)",
                    )
                }
                SectionTitle("Accent & ASR fixes", composer, 6)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Header "Personal phrases". Only the string and the key set it apart from the other
     * SectionTitle lambdas, so any change to how headers are drawn belongs in SectionTitle.
     */
    internal val `lambda$375195990`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            375195990,
            false,
        ) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C98@4469L32:WhatHitchLearnedScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        375195990,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$WhatHitchLearnedScreenKt.lambda\$375195990.<anonymous> (WhatHitchLearnedScreen.kt:98)",
                    )
                }
                SectionTitle("Personal phrases", composer, 6)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Header "Place nicknames". The lambda draws only the title and emits none of the section's
     * items.
     */
    internal val `lambda$1301950743`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1301950743,
            false,
        ) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C113@5110L31:WhatHitchLearnedScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1301950743,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$WhatHitchLearnedScreenKt.lambda\$1301950743.<anonymous> (WhatHitchLearnedScreen.kt:113)",
                    )
                }
                SectionTitle("Place nicknames", composer, 6)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Header "Habit preferences", the last of the four. The keys are unrelated numbers, so the
     * order on screen is set by whoever places these fields, not by the keys.
     */
    internal val `lambda$-2066261800`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2066261800,
            false,
        ) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C128@5747L33:WhatHitchLearnedScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2066261800,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$WhatHitchLearnedScreenKt.lambda\$-2066261800.<anonymous> (WhatHitchLearnedScreen.kt:128)",
                    )
                }
                SectionTitle("Habit preferences", composer, 6)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$-1139507047`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1139507047,
            false,
        ) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C146@6722L10,144@6556L209:WhatHitchLearnedScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1139507047,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$WhatHitchLearnedScreenKt.lambda\$-1139507047.<anonymous> (WhatHitchLearnedScreen.kt:144)",
                    )
                }
                // Only a style from MaterialTheme is supplied here, with no colour, unlike the
                // notice at the top.
                Text(
                    "Nothing learned yet. Say \"When I say \u2026 do \u2026\" or \"Call this spot \u2026\" to teach Hitch.",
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
                    MaterialTheme.typography(composer, 6).b(),
                    composer,
                    6,
                    0,
                    131070,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Label "Delete" for row content. It holds no reference to an entry; which entry it belongs to
     * is known only where the lambda is placed.
     */
    internal val `lambda$-1118525595`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1118525595,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C170@7459L14:WhatHitchLearnedScreen.kt#4tkg8r")
            // Same skip rule as the other row lambdas: shouldExecute gets false as its first
            // argument only when changed and 0x11 is exactly 16.
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1118525595,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$WhatHitchLearnedScreenKt.lambda\$-1118525595.<anonymous> (WhatHitchLearnedScreen.kt:170)",
                    )
                }
                Text(
                    "Delete",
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
                // Skipping keeps the Delete label from the previous pass unchanged.
                composer.skipToGroupEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>
}
