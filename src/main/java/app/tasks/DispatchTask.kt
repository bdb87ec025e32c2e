/*
 * Packs twenty unrelated small callbacks into one function object: the constructor stores two
 * untyped values and a tag, and each call to invoke runs the branch for that tag. Each branch
 * casts both stored values to the types it needs, so a mismatched pair fails with a cast exception
 * on the first call, not at construction. Branches either mutate their first value (a holder, a
 * ref, a node, a listener, a state), fire side effects (sending an intent, opening a link,
 * unregistering listeners), or build and return a result. Branches with side effects return Unit,
 * and a few return true or a computed value. Any tag outside 0 to 19 falls through to the
 * link-opening branch.
 */
package app.tasks

import accessibility.AccessibilityApi33
import accessibility.AccessibilityStateListener
import accessibility.StateUpdateJob

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.accessibility.AccessibilityManager
import android.view.textclassifier.TextClassification

import androidx.compose.material3.b0_2
import androidx.compose.material3.p0_2
import androidx.compose.runtime.y_2

import atomic.AtomicCounter

import collection.HashSetBase
import collection.MutableHashSet

import compat.Api34Calls

import draw.DrawingScope
import draw.NodeLocals

import events.EventHandler
import events.HandlerEvent

import flow.ValueSink

import holder.RegistryHolder

import input.EditorValue

import inspection.ComposerSource
import inspection.InspectionResult
import inspection.SlotCollector
import inspection.SlotPosition

import kotlin.collections.o_2
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.c_2
import kotlinx.coroutines.h_2

import launch.LaunchBlock

import layout.Coordinates
import layout.LayoutLocals

import links.LinkOpener

import node.LookupNode
import node.OutlineNode

import position.PositionSource

import registry.EntryFilter
import registry.Registry
import registry.RegistryParent

import runtime.Action
import runtime.ChangeObserver
import runtime.ChangeRecorder
import runtime.WrappedValue

import selection.SelectionManager

import sheet.SheetEntry
import sheet.SheetPosition
import sheet.SheetRegistry
import sheet.SheetTask

import slots.SlotIndexes

import support.ListenerAdapters

import text.AnnotatedRange
import text.LinkTarget
import text.TextRanges
import text.UrlLink

import textfield.DragHandle
import textfield.TextDecorator
import textfield.TransformScope

import util.Packing
import util.PendingCounter

import values.PackedValue

/**
 * The tag is a Byte compared as an Int, so each instance always runs the same branch; the two
 * values are read but never reassigned after construction.
 */
class DispatchTask(
    val subject: Any?,
    val `$kotlinLambdaAccessor`: Any?,
    val tag: Byte
): () -> Any? {
    /**
     * The result type is Any? because branches differ in what they return: Unit, true, a packed
     * value, an inspection result, a holder, or text.
     */
    override operator fun invoke(): Any? = when(tag.toInt()) {
        // Stores the second value as the holder's callback without calling it; nothing is invoked
        // here.
        0 -> {
            (subject as CallbackHolder).callback = `$kotlinLambdaAccessor` as () -> Any?
            Unit
        }
        // Runs the stored function now and puts its result into the ref, so a caller holding the
        // same ref sees the value after invoke returns.
        1 -> {
            (subject as Ref.ObjectRef<Any?>).element = (`$kotlinLambdaAccessor` as () -> Any?).invoke()
            Unit
        }
        2 -> {
            (subject as EventHandler).onEvent.invoke(`$kotlinLambdaAccessor` as HandlerEvent)
            Unit
        }
        // Calls the stored function to get coordinates, asks the position source for a position,
        // and wraps the packed result.
        3 -> PackedValue(Packing.pack((subject as PositionSource).positionOf((`$kotlinLambdaAccessor` as () -> Any?).invoke() as Coordinates)))
        // Starts the classification's intent as an activity through a PendingIntent built from the
        // context.
        4 -> {
            val context = subject as Context
            val classification = `$kotlinLambdaAccessor` as TextClassification
            val text = classification.text
            // The request code is the hash of the classified text, or 0 when the text is null, so
            // equal texts give the same request code.
            val activity = PendingIntent.getActivity(
                context,
                text?.hashCode() ?: 0,
                classification.intent,
                201326592
            )
            // On SDK 34 and later the intent is sent with a configured options bundle, and a
            // cancelled intent is only logged. Below 34 the plain send has no catch, so a
            // cancellation escapes to the caller.
            if (Build.VERSION.SDK_INT >= 34) {
                try {
                    Api34Calls.sendWithOptions(activity, Api34Calls.configure(ActivityOptions.makeBasic()).toBundle())
                } catch (e: PendingIntent.CanceledException) {
                    Log.e("TextClassification", "error sending pendingIntent: " + activity + " error: " + e)
                }
            } else {
                activity.send()
            }
            Unit
        }
        // Finds the first group in the composer's table whose node or slot is the second value (or
        // wraps it, compared by identity), then collects the slots around that position.
        5 -> {
            var result: SlotPosition? = null
            val listener =
                (subject as ComposerSource).composer
            val table = listener.d
            val reader = table.openReader()
            var group = 0
            // The reader is closed in finally, so an exception during the scan does not leave it
            // open.
            try {
                // find the first group whose node or one of whose slots holds the argument
                search@ while (group < table.groupsSize) {
                    if (reader.isNode(group)) {
                        val node = reader.node(group)
                        if (node === `$kotlinLambdaAccessor`
                            || (node as? WrappedValue)?.value === `$kotlinLambdaAccessor`) {
                            // A node match records a null slot index, which tells the collector
                            // the hit was the node itself and not a slot.
                            result = SlotPosition(group, null)
                            break
                        }
                    }
                    val groups = reader.groups
                    val slotStart = SlotIndexes.slotStart(groups, group)
                    val next = group + 1
                    // the next group's slot start bounds this group's slots
                    val slotCount = (if (next < reader.groupCount) groups[next * 5 + 4] else reader.slotCount) - slotStart
                    for (index in 0 until slotCount) {
                        val slot = reader.slot(group, index)
                        if (slot === `$kotlinLambdaAccessor`
                            || (slot as? WrappedValue)?.value === `$kotlinLambdaAccessor`) {
                            result = SlotPosition(group, index)
                            break@search
                        }
                    }
                    group = next
                }
            } finally {
                reader.close()
            }
            // When nothing matched, the list is empty and no second reader is opened.
            val found = result
            val list: List<*> = if (found != null) {
                val foundGroup = found.group
                val foundIndex = found.index
                val collectReader = table.openReader()
                val collected = try {
                    SlotCollector.collect(collectReader, foundGroup, foundIndex)
                } finally {
                    collectReader.close()
                }
                o_2.w0(collected, listener.q0()) ?: emptyList<Any?>()
            }
            else emptyList<Any?>()
            // The result pairs the collected list, or an empty list, with a value taken from the
            // same composer.
            InspectionResult(list, listener.D)
        }
        6 -> {
            // Passes the table-side value and the function wrapped in a launch block, with an
            // undispatched start.
            c_2.b(subject as h_2, null, CoroutineStart.UNDISPATCHED, LaunchBlock(`$kotlinLambdaAccessor` as Function1<*, *>, null, 2), 1, null)
            Unit
        }
        // Computes a position for the dragged handle: on the line that holds the handle's offset,
        // and clamped horizontally to that line.
        7 -> {
            val manager = subject as SelectionManager
            val size = ((`$kotlinLambdaAccessor` as y_2<*>).value as androidx.compose.ui.unit.e_2).d()
            val thisUpDiff = manager.dragPosition()
            // Every missing input (drag position, transformed text, empty text, no handle, layout
            // or text) yields the same fallback value, b_2.d.
            val position = if (thisUpDiff != null) {
                val curUpDiff = thisUpDiff.j()
                val upIndse = manager.transformedText()
                if (upIndse != null && upIndse.h.length != 0) {
                    val handle = manager.draggingHandleState.value as DragHandle?
                    if (handle != null) {
                        // the text offset of the dragged handle
                        val offset = when(handle) {
                            // Selection is packed into a Long, with the start in the high 32 bits
                            // and the end in the low 32 bits. For example, (3 shl 32) or 7 gives
                            // start 3 and end 7; the cursor and the start handle both use the
                            // start.
                            DragHandle.Cursor, DragHandle.SelectionStart -> (manager.value().selection shr 32).toInt()
                            DragHandle.SelectionEnd -> (manager.value().selection and 0xFFFFFFFFL).toInt()
                        }
                        val prevUpDiff = manager.state?.layoutResult()
                        if (prevUpDiff != null) {
                            val textState = manager.state
                            val dataSuggestion = if (textState != null) textState.textDelegate.text else null
                            if (dataSuggestion != null) {
                                // The original offset is mapped into transformed text and clamped
                                // to the text length, so lineForOffset always gets an in-range
                                // offset.
                                val upIndseCoerce = manager.offsetMapping.originalToTransformed(offset)
                                    .coerceIn(0, dataSuggestion.h.length)
                                // The x coordinate comes from the high 32 bits of the inner
                                // position, read back as float bits.
                                val r = Float
                                    .fromBits((prevUpDiff.toInnerPosition(curUpDiff) shr 32).toInt())
                                val motion = prevUpDiff.layout
                                val line = motion.paragraphs
                                val prevUpDiffLine = line.lineForOffset(upIndseCoerce)
                                val lT = motion.lineLeft(prevUpDiffLine)
                                val lB = motion.lineRight(prevUpDiffLine)
                                // Line left and right may come in either order, so min and max
                                // give the clamp bounds. Example: if r is 150 and the line spans
                                // 10 to 100, then i is 100.
                                val i = r.coerceIn(Math.min(lT, lB), Math.max(lT, lB))
                                // too far from the line horizontally: no position
                                if (!androidx.compose.ui.unit.e_2.b(size, androidx.compose.ui.unit.e_2.b.a())
                                    && Math.abs(r - i) > (size shr 32).toInt() / 2) {
                                    androidx.compose.ui.geometry.b_2.d
                                }
                                else {
                                    val py = line.lineTop(prevUpDiffLine)
                                    // The y value is the vertical midpoint of the line. For
                                    // example, top 20 and bottom 40 give 30.
                                    val y = (line.lineBottom(prevUpDiffLine) - py) / 2.0f + py
                                    // Packs x into the high 32 bits and y into the low 32 bits of
                                    // one Long, the same layout used for the incoming position.
                                    androidx.compose.ui.geometry.b_2.a(
                                        (i.toRawBits().toLong() shl 32) or
                                                (y.toRawBits().toLong() and 0xFFFFFFFFL)
                                    )
                                }
                            }
                            else androidx.compose.ui.geometry.b_2.d
                        }
                        else androidx.compose.ui.geometry.b_2.d
                    }
                    else androidx.compose.ui.geometry.b_2.d
                }
                else {
                    androidx.compose.ui.geometry.b_2.d
                }
            }
            else {
                androidx.compose.ui.geometry.b_2.d
            }
            androidx.compose.ui.geometry.b_2(position)
        }
        8 -> {
            (subject as ValueSink).accept(`$kotlinLambdaAccessor`)
            Unit
        }
        9 -> {
            val sheet = subject as b0_2
            val scope = `$kotlinLambdaAccessor` as h_2
            // The launch happens only when the predicate accepts the partially expanded position;
            // the branch returns true either way.
            if (sheet.c.d.invoke(SheetPosition.PartiallyExpanded) as Boolean) {
                c_2.b(scope, null, null, SheetTask(sheet, null, 7), 3, null)
            }
            true
        }
        10 -> {
            val entry = subject as SheetEntry
            val registry = `$kotlinLambdaAccessor` as SheetRegistry
            // When the entry is already current, the branch does nothing: entries are left alone
            // and no invalidation happens.
            if (entry != registry.current) {
                o_2.x0(registry.entries, EntryFilter(entry, 14))
                val scope = registry.scope
                if (scope != null) {
                    val owner = scope.owner
                    if (owner != null) {
                        // Invalidates the registry's scope through its owner so the change to the
                        // entries is picked up; if the scope or owner is null, no invalidation
                        // happens.
                        owner.invalidate(scope, null)
                    }
                }
            }
            Unit
        }
        11 -> {
            (subject as OutlineNode).outline = (subject as OutlineNode).shape.createOutline((`$kotlinLambdaAccessor` as DrawingScope).context.size(), (`$kotlinLambdaAccessor` as DrawingScope).layoutDirection, `$kotlinLambdaAccessor` as DrawingScope)
            Unit
        }
        12 -> {
            (subject as Ref.ObjectRef<Any?>).element = NodeLocals.currentValueOf((`$kotlinLambdaAccessor` as LookupNode), LayoutLocals.current)
            Unit
        }
        // Unregisters every listener held by the state listener from the accessibility manager.
        13 -> {
            val listener = subject as AccessibilityStateListener
            val manager = `$kotlinLambdaAccessor` as AccessibilityManager
            manager.removeAccessibilityStateChangeListener(listener)
            val touchListener = listener.touchExplorationListener
            if (touchListener != null) {
                manager.removeTouchExplorationStateChangeListener(touchListener)
            }
            // The services listener is removed only on SDK 33 and later; on older versions it
            // stays registered if present.
            if (Build.VERSION.SDK_INT >= 33) {
                val servicesListener = listener.servicesListener
                if (servicesListener != null) {
                    AccessibilityApi33.removeServicesListener(manager, ListenerAdapters.asPlatformListener(servicesListener))
                }
            }
            Unit
        }
        14 -> {
            // Returns true regardless of what the launched job does.
            c_2.b(subject as h_2, null, null, StateUpdateJob((`$kotlinLambdaAccessor` as p0_2), null, 0), 3, null)
            true
        }
        15 -> {
            val pending = subject as PendingCounter
            val action = `$kotlinLambdaAccessor` as Action
            // The action runs only when the pending count is exactly zero at the moment of the
            // read; otherwise nothing happens.
            if ((pending.counter as AtomicCounter).get() == 0) {
                action.invoke()
            }
            Unit
        }
        // Walks the set's slot table and records every occupied element with the observer.
        16 -> {
            val set: HashSetBase = subject as MutableHashSet
            val observer = `$kotlinLambdaAccessor` as ChangeObserver
            val elements = set.elements
            val metadata = set.metadata
            // The final metadata word is not visited. A table with fewer than two words visits
            // nothing.
            val lastIndex = metadata.size - 2
            if (lastIndex >= 0) {
                var i = 0
                // each metadata word covers eight slots; a byte below 0x80 marks a used slot
                while (true) {
                    var word = metadata[i]
                    // Words that fail this mask test are skipped as a whole without looking at
                    // each byte.
                    if (((word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                        // For i below lastIndex the shifted value is 0, so count is 8; at i equal
                        // to lastIndex it is 1, so count is 7 and the loop then breaks.
                        val count = 8 - ((i - lastIndex).inv() ushr 31)
                        for (j in 0 until count) {
                            if ((word and 0xFFL) < 128L) {
                                // Word i covers elements 8*i through 8*i+7, read low byte first as
                                // the word is shifted right by 8.
                                val element = elements[(i shl 3) + j]
                                (observer as ChangeRecorder).record(element)
                            }
                            word = word shr 8
                        }
                        if (count != 8) {
                            break
                        }
                    }
                    if (i == lastIndex) {
                        break
                    }
                    i++
                }
            }
            Unit
        }
        17 -> {
            // Builds a holder for the registry with an empty initial map and the given parent.
            RegistryHolder((subject as Registry), emptyMap(), `$kotlinLambdaAccessor` as RegistryParent)
        }
        18 -> {
            // The state is written only when the selection or composition differs, so equal values
            // cause no write.
            if (!TextRanges.areEqual(
                    (subject as EditorValue).selection,
                    ((`$kotlinLambdaAccessor` as y_2<Any?>).value as EditorValue).selection
            ) || (subject as EditorValue).composition
                        != ((`$kotlinLambdaAccessor` as y_2<Any?>).value as EditorValue).composition) {
                (`$kotlinLambdaAccessor` as y_2<Any?>).value = subject as EditorValue
            }
            Unit
        }
        19 -> {
            // A null decorator returns the second value unchanged.
            val constrainer = subject as TextDecorator?
            var res = `$kotlinLambdaAccessor` as androidx.compose.ui.text.b_2?
            if (constrainer != null) {
                val constraints = constrainer.transforms
                val empty = constraints.isEmpty()
                var text = constrainer.text
                // Transforms run in list order on one shared scope, each seeing the text left by
                // the one before.
                if (!empty) {
                    val scope = TransformScope(text)
                    val size = constraints.size
                    for (index in 0 until size) {
                        (constraints[index] as Function1<Any?, Any?>).invoke(scope)
                    }
                    text = scope.text
                }
                // The text is written back even when there are no transforms; a null result keeps
                // the second value as the return value.
                constrainer.text = text
                if (text != null) res = text
            }
            res
        }
        else -> {
            val range = subject as AnnotatedRange
            val opener = `$kotlinLambdaAccessor` as LinkOpener
            // Only URL links are opened; other link targets are ignored.
            val mSmth = range.item as LinkTarget

            if (mSmth is UrlLink) {
                try {
                    opener.open(mSmth.url)
                } catch (e: IllegalArgumentException) {
                    // a link the opener rejects is ignored
                }
            }
            Unit
        }
    }

    /**
     * The first parameter is not stored. Tag 20 matches no numbered branch, so instances built
     * this way run the link-opening branch.
     */
    constructor(
        `$lastPosIntent`: TextDecorator,
        `$intentTemplate`: AnnotatedRange,
        `$kotlinLambdaAccessor`: LinkOpener
    ): this(`$intentTemplate`, `$kotlinLambdaAccessor`, 20)
}
