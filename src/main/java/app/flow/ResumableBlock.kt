/*
 * Runs one of several small suspend actions on a single stored subject, with caseIndex choosing
 * the action. The actions include collecting a flow, cutting selected text to the clipboard,
 * animating values back to zero, running tasks and runners, awaiting frames, toggling a receiver
 * component and collecting interaction events. create builds a fresh copy carrying the same
 * subject and case, and invoke creates that copy and drives it through invokeSuspend.
 * invokeSuspend is entered again with the outcome each time a suspending call resumes. The resumed
 * flag is the only step state: it is false on first entry and set just before a suspending call,
 * so a second entry only rethrows a failure and finishes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.flow

import android.content.Context
import androidx.compose.animation.core.spring
import androidx.compose.ui.text.AnnotatedString
import androidx.work.impl.background.systemalarm.RescheduleReceiver
import animation.AnimatedValue
import animation.Animations
import animation.FrameCallback
import clipboard.PlatformClipboard
import collections.EntryList
import components.AnimatedState
import components.SuspendAction
import convert.ClipConversions
import flowsupport.DiscardingCollector
import frames.FrameClocks
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import layout.LayoutState
import motion.MotionRunner
import packages.ComponentSwitch
import range.RangeFactory
import range.Ranges
import scopes.ScopedTask
import scopes.ScopedTaskBlock
import selection.SelectionManager
import springback.SpringBackState
import tasks.PendingTask
import tasks.TaskRunner
import textedit.SelectionText
import util.Failures
import widgets.HandleMode
import widgets.InteractionCollector
import widgets.InteractionTracker

/**
 * Suspend block that runs one of several actions, chosen by [caseIndex], on [subject].
 */
class ResumableBlock : SuspendLambda, Function2<Any?, Any?, Any?> {
    // Suspension label; for case 0xb it carries the enabled flag instead.
    var resumed: Boolean = false
    /**
     * Selects the branch in create, invoke and invokeSuspend; fixed at construction, and always
     * 0x7 when built through the arity constructor.
     */
    val caseIndex: Byte
    /**
     * The object the chosen action works on; its expected type depends on caseIndex (a
     * SelectionManager for 0x1, a CoroutineScope for 0x7, an android Context for 0xb), and a
     * mismatched type fails with a ClassCastException on the first run.
     */
    var subject: Any? = null

    /**
     * Builds an instance of arity 2 for any case except 0x7, sharing the given subject.
     */
    constructor(subject: Any?, completion: Continuation<Any?>?, caseIndex: Byte) : super(2, completion) {
        this.caseIndex = caseIndex
        this.subject = subject
    }

    /**
     * Builds the 0x7 frame-waiting block; subject stays null here and is filled from the value
     * passed to create.
     */
    constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
        caseIndex = 0x7
    }

    /**
     * Makes a fresh instance bound to completion for a new run, so each run starts with resumed
     * false. Most cases copy the stored subject and ignore value; 0xb instead copies value as its
     * Boolean flag, 0x7 takes value as its subject (the scope), and any index outside 0x0 to 0xd
     * maps to 0xe, which invokeSuspend handles in its final branch.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (caseIndex.toInt()) {
            0x0 -> ResumableBlock(subject, completion as Continuation<Any?>, 0x0)
            0x1 -> ResumableBlock(subject, completion as Continuation<Any?>, 0x1)
            0x2 -> ResumableBlock(subject, completion as Continuation<Any?>, 0x2)
            0x3 -> ResumableBlock(subject, completion as Continuation<Any?>, 0x3)
            0x4 -> ResumableBlock(subject, completion as Continuation<Any?>, 0x4)
            0x5 -> ResumableBlock(subject, completion as Continuation<Any?>, 0x5)
            0x6 -> ResumableBlock(subject, completion as Continuation<Any?>, 0x6)
            0x8 -> ResumableBlock(subject, completion as Continuation<Any?>, 0x8)
            0x9 -> ResumableBlock(subject, completion as Continuation<Any?>, 0x9)
            0xa -> ResumableBlock(subject, completion as Continuation<Any?>, 0xa)
            0xc -> ResumableBlock(subject, completion as Continuation<Any?>, 0xc)
            0xd -> ResumableBlock(subject, completion as Continuation<Any?>, 0xd)
            0xb -> {
                val result = ResumableBlock(subject, completion as Continuation<Any?>, 0xb)
                result.resumed = value as Boolean
                result
            }
            0x7 -> {
                val result = ResumableBlock(2, completion as Continuation<Any?>)
                result.subject = value
                result
            }
            else -> ResumableBlock(subject, completion as Continuation<Any?>, 0xe)
        }
    }

    /**
     * Starts a new run: creates a copy for p1 with p2 as completion and drives it at once with a
     * success of Unit, returning whatever invokeSuspend returns (Unit, a value, or the suspension
     * marker). For 0xa that result is dropped and Unit returned; 0xb builds its copy directly with
     * p1 as the flag.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (caseIndex.toInt()) {
            0xa -> {
                val result = create(p1, p2 as Continuation<*>) as ResumableBlock
                result.invokeSuspend(Result.success(Unit))
                Unit
            }
            0xb -> {
                val receiver = p1 as Boolean
                val completion = p2 as Continuation<Any?>
                val result = ResumableBlock(subject, completion, 0xb)
                result.resumed = receiver
                result.invokeSuspend(Result.success(Unit))
            }
            else -> {
                val result = create(p1, p2 as Continuation<*>) as ResumableBlock
                result.invokeSuspend(Result.success(Unit))
            }
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (caseIndex.toInt()) {
            0x0 -> {
                // Entry after a suspension: only a failure from the awaited call is rethrown;
                // otherwise the block finishes with Unit.
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    val source = subject as FlowSource
                    resumed = true
                    // Collects every item of the source with a collector that drops them, so the
                    // block ends when the flow completes.
                    val collected = source.collect(DiscardingCollector.instance, this)
                    // Same as comparing collected with the suspension marker; any other outcome is
                    // treated as Unit.
                    if ((if (collected != suspended) Unit else collected) == suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            0x1 -> {
                val manager = subject as SelectionManager
                var selectedText: AnnotatedString? = null
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    // Removes the selection only when it spans at least one character and the
                    // field is editable; otherwise selectedText stays null and the block ends
                    // without touching the clipboard.
                    if (!Ranges.isCollapsed(manager.currentValue().selection) && manager.isEditable()) {
                        selectedText = SelectionText.selectedText(manager.currentValue())
                        val before = SelectionText.textBeforeSelection(
                            manager.currentValue(),
                            manager.currentValue().annotatedString.text.length,
                        )
                        val after = SelectionText.textAfterSelection(
                            manager.currentValue(),
                            manager.currentValue().annotatedString.text.length,
                        )
                        // Joins the text on both sides of the selection: "hello world" with
                        // selection 6..11 gives before "hello " and after "", so remaining is
                        // "hello ".
                        val builder = AnnotatedString.Builder(before)
                        builder.append(after)
                        val remaining = builder.toAnnotatedString()
                        // Puts a collapsed cursor at the selection start; taking the minimum also
                        // covers a reversed selection, so 11..6 still yields cursor 6.
                        val cursor = Ranges.min(manager.currentValue().selection)
                        val newValue = SelectionManager.createValue(remaining, RangeFactory.of(cursor, cursor))
                        // The new value is delivered and handles hidden before the clipboard
                        // write, so the text is removed even when no clipboard is set.
                        manager.onValueChange.invoke(newValue)
                        manager.setHandleState(HandleMode.None)
                        manager.state.changed = true
                    }
                    if (selectedText == null) {
                        return Unit
                    }
                    val clipboard = manager.clipboard
                    if (clipboard != null) {
                        val content = ClipConversions.toClipContent(selectedText)
                        // Set before the write so that, if setContent suspends, the next entry
                        // takes the resume branch instead of cutting again.
                        resumed = true
                        if ((clipboard as PlatformClipboard).setContent(content, this) == suspended) {
                            return suspended
                        }
                    }
                }
                return Unit
            }
            0x2 -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    resumed = true
                    (subject as (Continuation<Any?>) -> Any?)(this)
                        .let { if (it == suspended) return suspended }
                }
                return Unit
            }
            0x3 -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    // Animates the state's value to 0f and finishes when the animation returns;
                    // case 0x4 does the same with a bare AnimatedValue subject.
                    val animatedValue = (subject as AnimatedState).animatedValue
                    resumed = true
                    if (AnimatedValue.animateTo(animatedValue, 0f, null, this, 14) == suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            0x4 -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    val animatedValue = subject as AnimatedValue
                    resumed = true
                    if (AnimatedValue.animateTo(animatedValue, 0f, null, this, 14) == suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            0x5 -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    val action = subject as SuspendAction
                    resumed = true
                    if (action.invoke(this) == suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            0x6 -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    val layoutState = subject as LayoutState
                    resumed = true
                    // Runs the layout state through TaskRunner with a null second argument and
                    // ends once that completes.
                    if (TaskRunner.run(layoutState, null, this) == suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            0x7 -> {
                val scope: CoroutineScope
                if (resumed) {
                    if (resumed) {
                        // On a later entry the scope is read back from subject, which each loop
                        // pass stores before waiting.
                        scope = subject as CoroutineScope
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    scope = subject as CoroutineScope
                }
                // Waits for frames for as long as the scope stays active.
                while (true) {
                    // Checked before every frame, so cancelling the scope ends the loop with Unit
                    // on the next pass; a resumed wait also falls through to this check.
                    if (!scope.coroutineContext.isActive) {
                        return Unit
                    }
                    val callback = FrameCallback(26)
                    subject = scope
                    resumed = true
                    // Waits for the next frame from the clock found in this coroutine's context;
                    // each frame resumes the block and starts another pass.
                    if (FrameClocks.clockOf(context).awaitFrame(callback, this) == suspended) {
                        return suspended
                    }
                }
            }
            0x8 -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    val runner = subject as MotionRunner
                    resumed = true
                    if (runner.run(this) == suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            0x9 -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    val animationState = (subject as SpringBackState).animationState
                    // Springs the state back to 0f with stiffness 400 and a visibility threshold
                    // of 0.5.
                    val spec = spring(stiffness = 400f, visibilityThreshold = 0.5f)
                    resumed = true
                    if (Animations.animateTo(animationState, 0f, spec, true, null, this, 8) == suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            0xc -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                        // Unlike the Unit-returning cases, the value the task resumes with becomes
                        // this block's result.
                        return result.getOrNull()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    val task = subject as PendingTask
                    resumed = true
                    val awaited = task.await(this)
                    // If await returns without suspending, its value is returned directly.
                    return if (awaited == suspended) suspended else awaited
                }
            }
            0xb -> {
                // Never suspends: the Boolean copied into resumed by create or invoke is the
                // requested state, passed with the given context for RescheduleReceiver.
                result.throwOnFailure()
                val newValue: Boolean = resumed
                val context: Context = subject as Context
                ComponentSwitch.setEnabled(context, RescheduleReceiver::class.java, newValue)
                return Unit
            }
            0xa -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                        return result.getOrNull()
                    }
                    Failures.fail("call to 'resume' before 'invoke' with coroutine")
                } else {
                    result.throwOnFailure()
                    resumed = true
                    Failures.fail("Not implemented")
                }
                return null
            }
            0xd -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    val scopedTask = subject as ScopedTask
                    resumed = true
                    // Hands a ScopedTaskBlock wrapping the task to kotlinx.coroutines.i_2.d and
                    // completes with Unit once that returns without suspending.
                    val completed = kotlinx.coroutines.i_2.d(ScopedTaskBlock(scopedTask, null), this)
                    if ((if (completed != suspended) Unit else completed) == suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            else -> {
                if (resumed) {
                    if (resumed) {
                        result.throwOnFailure()
                    } else {
                        Failures.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    result.throwOnFailure()
                    val tracker = subject as InteractionTracker
                    resumed = true
                    // A fresh EntryList is made for each run and given to the collector along with
                    // the tracker, so runs share no list.
                    val entries = EntryList()
                    // Collects the tracker's event stream until it ends; as in 0x0, any outcome
                    // other than suspension finishes with Unit.
                    val collected = tracker.source.events().collect(InteractionCollector(entries, tracker), this)
                    if ((if (collected != suspended) Unit else collected) == suspended) {
                        return suspended
                    }
                }
                return Unit
            }
        }
    }
}
