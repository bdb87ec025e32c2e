/*
 * Keeps the fixed pieces of VoiceTestBenchScreen as shared composable lambdas. These are a header
 * column for a lazy-list item, labels taking a RowScope receiver (such as "Test TTS Audio",
 * "Repeat", "Stop" and the demo labels), and one receiver-less lambda for "Sentence to speak".
 * Each field is built once, when the object is first used, and is handed to every caller, so
 * recomposition reuses the same instance. Every lambda follows the same flow: it records source
 * information, lets shouldExecute decide from the changed bits whether to run, then either emits
 * its content between optional traceEventStart and traceEventEnd calls or calls skipToGroupEnd.
 * Only the header lambda builds its own node by hand, and its marker starts, node start and ends
 * must stay balanced.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import kotlin.jvm.functions.Function3

/** Shared composable lambda instances used by VoiceTestBenchScreen.kt. */
internal object `ComposableSingletons$VoiceTestBenchScreenKt` {
    /**
     * Content for a lazy-list item that stacks a title and a subtitle in a column with 2 dp
     * between them. Its key, 398656293, appears in the field name, the composableLambdaInstance
     * call and the trace event. If it is ever changed, keep all three identical.
     */
    internal val `lambda$398656293`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            398656293,
            false,
        ) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C114@5279L415:VoiceTestBenchScreen.kt#4tkg8r")
            // Lambdas with a receiver test changed and 0x11 against 16, not changed and 3 against
            // 2. For changed = 16, (16 and 0x11) is 16, so the first argument is false and 1 and
            // 16 is 0. For changed = 17, the masked value is 17, which is not 16, and 1 and 17 is
            // 1.
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        398656293,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$398656293.<anonymous> (VoiceTestBenchScreen.kt:114)",
                    )
                }
                // The 2 dp spacing is fixed here and passed into the measure policy, so it applies
                // between each pair of children emitted below, which here are the two Text calls.
                val verticalArrangement: Arrangement.Vertical =
                    Arrangement.spacedBy(Dp(2.0f))
                // Five marker starts open below (Column, Layout, ReusableComposeNode, column
                // content and screen content), and five ends close them in reverse order near the
                // bottom. Adding or removing one on either side without its partner unbalances the
                // source-information groups.
                sourceInformationMarkerStart(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
                val modifier = Modifier
                // The measure policy is computed from the arrangement and the alignment value
                // before the node exists, so it is ready to hand to SetMeasurePolicy once the node
                // is created or reused.
                val measurePolicy =
                    columnMeasurePolicy(
                        verticalArrangement,
                        Alignment.j(),
                        composer,
                        6,
                    )
                sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
                // The composite key hash, the current composition locals and the materialized
                // modifier are all read before startReusableNode. The updater then writes them
                // into the node further down.
                val compositeKeyHash = currentCompositeKeyHashCode(composer, 0).hashCode()
                val localMap = composer.currentCompositionLocalMap
                // materialize resolves the plain Modifier against this composer, so the value
                // later stored with SetModifier is already resolved.
                val materialized = composer.materialize(modifier)
                val factory = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                // The node opens here and stays open until endNode below. Both Text calls sit
                // between the two, which is what makes them children of this column. While
                // inserting is true, createNode builds a fresh node from
                // ComposeUiNode.Constructor; otherwise useNode picks up the existing one.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                // Updater.set writes to the node only when the node is new or the value differs
                // from the one remembered from the previous pass. Rerunning this block with the
                // same policy, locals, hash and modifier therefore leaves the node untouched.
                val updater = Updater<ComposeUiNode>(composer)
                updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                updater.set(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                updater.c(ComposeUiNode.a())
                updater.set(materialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
                val columnScopeInstance: ColumnScope = ColumnScopeInstance
                sourceInformationMarkerStart(composer, -436487486, "C115@5410L10,115@5354L78,118@5570L10,119@5634L11,116@5449L231:VoiceTestBenchScreen.kt#4tkg8r")
                // The title reads its typography from MaterialTheme on every run, so a theme
                // change shows up on the next recomposition.
                Text(
                    "HitchNav Voice Test Bench",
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
                    MaterialTheme.typography(composer, 6).m(),
                    composer,
                    6,
                    0,
                    131070,
                )
                // The subtitle's style and colour both come from MaterialTheme. The style is read
                // into a local first and the colour is read inline as an argument.
                val bodyMedium = MaterialTheme.typography(composer, 6).c()
                Text(
                    "Offline Australian TTS & QLD Pronunciation",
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
                    6,
                    0,
                    131066,
                )
                // These lines close the two content markers before endNode and the three outer
                // markers after it. The order mirrors the starts above, and endNode must stay
                // between the content markers and the ReusableComposeNode marker.
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // When shouldExecute says no, skipToGroupEnd leaves the previously emitted column
                // and its two texts in place instead of rebuilding them.
                composer.skipToGroupEnd()
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Label "What Hitch Has Learned". The rowScope parameter is never read, and only the composer
     * and the changed bits drive the body, so the lambda fits any slot that expects RowScope
     * content.
     */
    internal val `lambda$716857138`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            716857138,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C131@5993L30:VoiceTestBenchScreen.kt#4tkg8r")
            // If changed is 16, then 16 and 0x11 is 16 and the first argument to shouldExecute is
            // false. Any value whose masked result differs, such as 1 or 17, makes it true.
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        716857138,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$716857138.<anonymous> (VoiceTestBenchScreen.kt:131)",
                    )
                }
                Text(
                    "What Hitch Has Learned",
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
     * Shared label for "Test TTS Audio". Because the object holds this instance for as long as it
     * is loaded, the lambda captures nothing and depends only on its arguments. Any value that
     * must vary per screen has to be passed in, not read from outside.
     */
    internal val `lambda$992126037`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            992126037,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C290@14246L22:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        992126037,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$992126037.<anonymous> (VoiceTestBenchScreen.kt:290)",
                    )
                }
                // No style or colour is read here, unlike the header column, so this label makes
                // no theme reads of its own.
                Text(
                    "Test TTS Audio",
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
     * Label "Re-check Voice". The negative key -1645384273 is carried unchanged into the field
     * name, the lambda key and the trace call. Negative keys are ordinary Int values and need no
     * special handling.
     */
    internal val `lambda$-1645384273`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1645384273,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C294@14511L22:VoiceTestBenchScreen.kt#4tkg8r")
            // Trace events are emitted only while isTraceInProgress returns true. It is checked
            // once before the Text and again after it, so a normal run costs only two boolean
            // checks.
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1645384273,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$-1645384273.<anonymous> (VoiceTestBenchScreen.kt:294)",
                    )
                }
                Text(
                    "Re-check Voice",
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
     * Label "TTS Settings". The cast to Function3 types the field as a plain three-argument
     * function of RowScope, Composer and Int, and that is the form in which callers pass it on.
     */
    internal val `lambda$1725985743`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1725985743,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C297@14685L20:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1725985743,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$1725985743.<anonymous> (VoiceTestBenchScreen.kt:297)",
                    )
                }
                Text(
                    "TTS Settings",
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
     * Label "Repeat". Every field here passes false as the second argument to
     * composableLambdaInstance, so none of these instances is created as tracked.
     */
    internal val `lambda$1623990289`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1623990289,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C328@16445L14:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1623990289,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$1623990289.<anonymous> (VoiceTestBenchScreen.kt:328)",
                    )
                }
                Text(
                    "Repeat",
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
                // The skip branch emits nothing new, and the Text written on an earlier pass stays
                // as it was.
                composer.skipToGroupEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label "Stop". sourceInformation is called before the skip check, so source data is recorded
     * on both the run path and the skip path.
     */
    internal val `lambda$829309896`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            829309896,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C331@16600L12:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        829309896,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$829309896.<anonymous> (VoiceTestBenchScreen.kt:331)",
                    )
                }
                Text(
                    "Stop",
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
     * Label "Advisory". Together with "Nav" and "Critical" below, it forms a set of three priority
     * names that also appear in the two demo labels. Renaming one means renaming it in those
     * strings as well.
     */
    internal val `lambda$1474082760`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1474082760,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C350@17261L16:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1474082760,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$1474082760.<anonymous> (VoiceTestBenchScreen.kt:350)",
                    )
                }
                Text(
                    "Advisory",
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
     * Label "Nav". traceEventStart receives the key, the raw changed value, -1, and a readable
     * label naming this field and its source position. It is called only when tracing is on.
     */
    internal val `lambda$1150305704`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1150305704,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C351@17404L11:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1150305704,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$1150305704.<anonymous> (VoiceTestBenchScreen.kt:351)",
                    )
                }
                Text(
                    "Nav",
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
     * Label "Critical". Its structure is identical to the other row labels; only the key, the
     * sourceInformation text, the trace label and the string differ. A change to the common
     * pattern therefore has to be repeated in every field.
     */
    internal val `lambda$610947142`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            610947142,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C356@17729L16:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        610947142,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$610947142.<anonymous> (VoiceTestBenchScreen.kt:356)",
                    )
                }
                Text(
                    "Critical",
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
     * Label for the demo whose text says Critical preempts Advisory. It uses the same priority
     * names as the single labels above.
     */
    internal val `lambda$-1257820958`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1257820958,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C359@17890L40:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1257820958,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$-1257820958.<anonymous> (VoiceTestBenchScreen.kt:359)",
                    )
                }
                Text(
                    "Demo: Critical Preempts Advisory",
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
     * Label naming the order Critical > Nav > Advisory. The > signs are plain characters in the
     * string and carry no logic here.
     */
    internal val `lambda$1462459844`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1462459844,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C362@18079L53:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1462459844,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$1462459844.<anonymous> (VoiceTestBenchScreen.kt:362)",
                    )
                }
                Text(
                    "Demo: Queue Order (Critical > Nav > Advisory)",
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
     * Unlike the other fields, this one takes no receiver, so it is a plain two-argument
     * composable function. Its skip test therefore uses changed and 3 against 2, not 0x11 against
     * 16.
     */
    internal val `lambda$-2128126583`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -2128126583,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C381@18709L25:VoiceTestBenchScreen.kt#4tkg8r")
            // For changed = 2, (2 and 3) is 2, so the first argument is false and 1 and 2 is 0.
            // For changed = 3, the masked value is 3, which is not 2, and 1 and 3 is 1.
            if (composer.shouldExecute((changed and 3) != 2, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2128126583,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$-2128126583.<anonymous> (VoiceTestBenchScreen.kt:381)",
                    )
                }
                Text(
                    "Sentence to speak",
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

    /**
     * Label "Speak Custom Text", the last shared piece for this screen. Like the rest, it reads no
     * state, so its output depends only on whether shouldExecute lets it run.
     */
    internal val `lambda$1476004831`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1476004831,
            false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C395@19777L25:VoiceTestBenchScreen.kt#4tkg8r")
            if (composer.shouldExecute((changed and 0x11) != 16, 1 and changed)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1476004831,
                        changed,
                        -1,
                        "studio.calvaro.hitchnav.tools.voicetest.ComposableSingletons\$VoiceTestBenchScreenKt.lambda\$1476004831.<anonymous> (VoiceTestBenchScreen.kt:395)",
                    )
                }
                Text(
                    "Speak Custom Text",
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
                // On skip, the composer jumps past this group and keeps the label already shown.
                composer.skipToGroupEnd()
            }
        } as Function3<RowScope, Composer, Int, Unit>
}
