/*
 * Runs many small coroutine bodies through one SuspendLambda state machine: each instance holds a
 * `kind` byte and three untyped slots (receiver, state, extra), and invokeSuspend switches on kind
 * to run the matching body. A caller builds an instance with one of three constructors and invokes
 * it as a two-argument function. invoke calls create to make a fresh copy, whose receiver may be
 * replaced by the invocation argument, and runs that copy. Every body follows the same pattern: on
 * first entry it checks the incoming result, sets started and makes one suspending call with this
 * object as the continuation. If that call suspends, invokeSuspend is entered again later with
 * started true, so only the result is checked and the tail of the body runs. The bodies cover flow
 * collection, channel production and draining, interactions, pointer handlers, scroll mutation,
 * bring-into-view queueing and future completion.
 */
@file:Suppress(
    "INVISIBLE_MEMBER",
    "INVISIBLE_REFERENCE",
    "CANNOT_OVERRIDE_INVISIBLE_MEMBER",
    "EXPOSED_SUPER_CLASS",
    "UNCHECKED_CAST",
)

package app.flow.internal

import androidx.compose.runtime.j0_2
import androidx.compose.ui.geometry.Rect

import app.callbacks.TaggedCallback
import app.channels.BufferedChannel
import app.channels.ChannelCursor
import app.collections.ItemVector
import app.common.StateHolder
import app.conditions.ConditionController
import app.coroutines.ContextUtils
import app.coroutines.Disposable
import app.effects.EffectBlock
import app.effects.EffectScope
import app.effects.EffectState
import app.effects.SnapshotFlows
import app.flow.FlowCollectors
import app.flowops.ChannelFlowSource
import app.flowops.ScopedCollector
import app.flowops.TransformFlow
import app.futures.FutureCompleter
import app.interaction.InteractionEnd
import app.interaction.InteractionStart
import app.lambdas.StateReader
import app.layout.ChangeHandler
import app.layout.ObservedState
import app.mutation.MutateBlock
import app.nodes.LayoutHandle
import app.platform.ApplyScheduler
import app.pointer.PointerCancellationException
import app.pointer.PointerEvent
import app.pointer.PointerNode
import app.pointer.PointerReceiver
import app.scroll.DragDefaults
import app.scroll.DragOrientation
import app.scroll.DraggableNode
import app.scroll.ScrollAction
import app.scroll.ScrollSession
import app.scroll.ScrollableController
import app.scroll.ScrollingLogic
import app.scroll.ScrollingScope
import app.scroll.StopEvent
import app.scroll.ViewRequest
import app.scroll.ViewportController
import app.selectors.ValueSelector
import app.snapshot.SnapshotRegistry
import app.state.BundleFactory
import app.state.TaskSpec
import app.units.VelocityMath
import app.viewport.BoundsCalculator
import app.viewport.ViewRequestNode

import java.util.ArrayList
import java.util.concurrent.CancellationException

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.jvm.internal.probeCoroutineSuspended

import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// One suspend lambda class shared by several bodies; `kind` selects the body that runs.
class SuspendBody : SuspendLambda, Function2<Any?, Any?, Any?> {
    // Set once the body has started, so the next call resumes it instead of starting again.
    @JvmField
    var started: Boolean = false

    /**
     * Selects the body in both create and invokeSuspend; values 0 through 18 have their own
     * branches, and every other value runs the future-completion branch.
     */
    @JvmField
    val kind: Byte

    /**
     * Third captured value, fixed at construction; create always copies it unchanged into the new
     * instance.
     */
    @JvmField
    val extra: Any?

    @JvmField
    var receiver: Any? = null

    /**
     * Second slot; most kinds set it at construction, but kind 3 overwrites it with its channel
     * cursor so the cursor survives a suspension.
     */
    @JvmField
    var state: Any? = null

    /**
     * Used for kinds that capture their receiver up front; create rebuilds kinds 0, 2, 6, 7, 8, 12
     * and 18 this way and ignores the invocation argument. The arity 2 given to SuspendLambda
     * matches Function2.
     */
    constructor(receiver: Any?, state: Any?, extra: Any?, completion: Continuation<*>?, kind: Byte) :
        super(2, completion as Continuation<Any?>?) {
        this.kind = kind
        this.receiver = receiver
        this.state = state
        this.extra = extra
    }

    /**
     * Builds the channel-draining body; receiver and state start null and are filled by
     * invokeSuspend before its first suspension.
     */
    constructor(channel: BufferedChannel, completion: Continuation<*>?) :
        super(2, completion as Continuation<Any?>?) {
        this.kind = 3
        this.extra = channel
    }

    /**
     * Used for kinds whose receiver arrives later: create sets receiver to the invocation argument
     * right after calling this. Kind 12 also calls it directly to build a kind-11 body.
     */
    constructor(state: Any?, extra: Any?, completion: Continuation<*>?, kind: Byte) :
        super(2, completion as Continuation<Any?>?) {
        this.kind = kind
        this.state = state
        this.extra = extra
    }

    /**
     * Returns a fresh instance on each call, so started is false and the slots are not shared with
     * any earlier run. For example, kind 1 stores the invoked CoroutineScope in receiver, while
     * kind 0 keeps its captured StateHolder and drops value.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val body: SuspendBody
        when (kind) {
            0.toByte() -> body = SuspendBody(receiver, state, extra, completion, 0)
            1.toByte() -> {
                body = SuspendBody(state, extra, completion, 1)
                body.receiver = value
            }
            2.toByte() -> body = SuspendBody(receiver, state, extra, completion, 2)
            // Only the channel is carried over; receiver and state are left null because kind 3
            // uses them for its own resumption data.
            3.toByte() -> body = SuspendBody(extra as BufferedChannel, completion)
            4.toByte() -> {
                body = SuspendBody(state, extra, completion, 4)
                body.receiver = value
            }
            5.toByte() -> {
                body = SuspendBody(state, extra, completion, 5)
                body.receiver = value
            }
            6.toByte() -> body = SuspendBody(receiver, state, extra, completion, 6)
            7.toByte() -> body = SuspendBody(receiver, state, extra, completion, 7)
            8.toByte() -> body = SuspendBody(receiver, state, extra, completion, 8)
            9.toByte() -> {
                body = SuspendBody(state, extra, completion, 9)
                body.receiver = value
            }
            10.toByte() -> {
                body = SuspendBody(state, extra, completion, 10)
                body.receiver = value
            }
            11.toByte() -> {
                body = SuspendBody(state, extra, completion, 11)
                body.receiver = value
            }
            12.toByte() -> body = SuspendBody(receiver, state, extra, completion, 12)
            13.toByte() -> {
                body = SuspendBody(state, extra, completion, 13)
                body.receiver = value
            }
            14.toByte() -> {
                body = SuspendBody(state, extra, completion, 14)
                body.receiver = value
            }
            15.toByte() -> {
                body = SuspendBody(state, extra, completion, 15)
                body.receiver = value
            }
            16.toByte() -> {
                body = SuspendBody(state, extra, completion, 16)
                body.receiver = value
            }
            17.toByte() -> {
                body = SuspendBody(state, extra, completion, 17)
                body.receiver = value
            }
            18.toByte() -> body = SuspendBody(receiver, state, extra, completion, 18)
            else -> {
                // Any kind above 18 is normalised to 19, which invokeSuspend also routes to its
                // else branch.
                body = SuspendBody(state, extra, completion, 19)
                body.receiver = value
            }
        }
        return body as Continuation<Unit>
    }

    /**
     * Starts the copy at once with a Unit success. The result is Unit when the body has finished
     * or COROUTINE_SUSPENDED when it is waiting. The Unit input is only passed to getOrThrow on
     * first entry.
     */
    override fun invoke(value: Any?, completion: Any?): Any? =
        (create(value, completion as Continuation<*>) as SuspendBody).invokeSuspend(Result.success(Unit))

    /**
     * On resumption, result carries the outcome of the single suspending call, and getOrThrow
     * rethrows its failure. The try blocks in kinds 3, 11 and the else branch therefore also catch
     * failures delivered on resumption.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (kind) {
            0.toByte() -> {
                // Keeps the holder's controllers that apply to spec, maps each one to the flow its
                // track call returns for spec.requirements, combines those flows and passes them
                // to the listener.
                val spec = state as TaskSpec
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val holder = receiver as StateHolder
                    // holder.state must be a List whose elements are all ConditionController
                    // instances, or the casts below throw before anything is collected.
                    val controllers = holder.state as List<*>
                    val matching = ArrayList<Any?>()
                    for (controller in controllers) {
                        if ((controller as ConditionController).appliesTo(spec)) {
                            matching.add(controller)
                        }
                    }
                    val tracked = ArrayList<Any?>(matching.size)
                    for (controller in matching) {
                        tracked.add((controller as ConditionController).track(spec.requirements))
                    }
                    // The tracked values go through o_2.h0 and are then treated as a collection of
                    // flows for the array that TaggedFlow (tag 0) receives.
                    val flows = (kotlin.collections.o_2.h0(tracked) as Collection<Flow<*>>).toTypedArray()
                    // distinctUntilChanged ensures the collector only runs for a value that
                    // differs from the one before it.
                    val flow = FlowCollectors.distinctUntilChanged(TaggedFlow(flows, 0))
                    val collector = TaggedCollector(extra as StateListener, spec, 0)
                    // started is set before the suspending call, so a resumption skips the setup
                    // instead of collecting a second time.
                    started = true
                    if (callSuspend { flow.collect(collector) } === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            1.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // Runs the channel-flow source in a producer coroutine launched from scope,
                    // then emits everything it produces into the collector.
                    val scope = receiver as CoroutineScope
                    val collector = state as FlowCollector<*>
                    val source = extra as ChannelFlowSource
                    val context = source.context
                    val capacity = source.capacity
                    // Capacity -3 becomes -2 for the channel and any other value passes through,
                    // for example 64 stays 64.
                    val channelCapacity = if (capacity == -3) -2 else capacity
                    val overflow = source.onBufferOverflow
                    // The ATOMIC start, the producer and the producer block (TaggedBlock tag 2
                    // over source) are all passed to q0.
                    val start = CoroutineStart.ATOMIC
                    val producerBlock = TaggedBlock(source, null, 2)
                    val channel = BundleFactory.create(channelCapacity, 4, overflow)
                    // The producer's context combines scope with the source's own context.
                    val producerContext = ContextUtils.newCoroutineContext(scope, context)
                    val producer = kotlinx.coroutines.channels.c_2(producerContext, channel)
                    producer.q0(start, producer, producerBlock)
                    started = true
                    // Passing true to emitAll with this as continuation; any return other than
                    // COROUTINE_SUSPENDED is treated as finished.
                    val emitted = FlowCollectors.emitAll(collector, producer, true, this)
                    if ((if (emitted !== COROUTINE_SUSPENDED) Unit else emitted) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            2.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // The transform must take the collector, the value and a continuation, in that
                    // order; extra supplies the value.
                    val transform = (receiver as TransformFlow).transform as Function3<Any?, Any?, Any?, Any?>
                    val collector = state as FlowCollector<*>
                    val value = extra
                    started = true
                    if (transform.invoke(collector, value, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            3.toByte() -> {
                // Drains the channel. Each received element is discarded, and after each one the
                // global snapshot is advanced if it has modifications. A normal end cancels the
                // channel with null, and a failure cancels it with a cause.
                val resuming = started
                val channel: BufferedChannel
                lateinit var cursor: ChannelCursor
                if (resuming) {
                    // Locals do not survive a suspension, so on resumption the channel and cursor
                    // are reloaded from the slots saved before hasNext was called.
                    cursor = state as ChannelCursor
                    channel = receiver as BufferedChannel
                } else {
                    result.getOrThrow()
                    channel = extra as BufferedChannel
                }
                try {
                    var hasNext: Any?
                    if (resuming) {
                        hasNext = result.getOrThrow()
                    } else {
                        cursor = ChannelCursor(channel)
                        // The slots are filled before every hasNext call, because hasNext may
                        // suspend, and the resumed call reads them back.
                        receiver = channel
                        state = cursor
                        started = true
                        hasNext = cursor.hasNext(this)
                        if (hasNext === suspended) {
                            return suspended
                        }
                    }
                    // A true hasNext means an element is ready; false, either straight away or
                    // after a resumption, ends the loop and reaches the normal cancel below.
                    while (hasNext as Boolean) {
                        cursor.next()
                        // pending is cleared first, and then SnapshotRegistry.lock is held only
                        // while checking whether the global modified set exists and is non-empty.
                        ApplyScheduler.pending.set(false)
                        val hasChanges = synchronized(SnapshotRegistry.lock) {
                            val modified = SnapshotRegistry.global.modified
                            modified != null && modified.isNotEmpty()
                        }
                        if (hasChanges) {
                            // advance runs only when something was modified, so an element that
                            // arrives with nothing changed costs only the locked check.
                            SnapshotRegistry.advance()
                        }
                        receiver = channel
                        state = cursor
                        started = true
                        hasNext = cursor.hasNext(this)
                        if (hasNext === suspended) {
                            return suspended
                        }
                    }
                } catch (failure: Throwable) {
                    // A failing consumer cancels the channel, wrapping non-cancellation failures.
                    val cause = failure as? CancellationException
                        ?: CancellationException("Channel was consumed, consumer had failed").also { it.initCause(failure) }
                    // The channel is cancelled with the wrapped cause, but the caller still
                    // receives the original failure.
                    channel.cancel(cause)
                    throw failure
                }
                // Reached only when hasNext returns false, which closes the consumer side on
                // normal completion.
                channel.cancel(null)
                return Unit
            }
            4.toByte() -> {
                val source = state as ObservedState
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val scope = receiver as EffectScope
                    // Observes the value read through StateReader (tag 12) as a snapshot flow and
                    // collects it with a ScopedCollector bound to the effect scope, the source and
                    // extra.
                    val flow = SnapshotFlows.observe(StateReader(source, 12))
                    val collector = ScopedCollector(scope, source, extra as j0_2)
                    started = true
                    if (callSuspend { flow.collect(collector) } === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            5.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val scope = receiver as CoroutineScope
                    val observed = state as j0_2
                    // Observes ValueSelector (tag 0) over the observed value; TaggedCollector tag
                    // 3 forwards each emission, together with scope, to the change handler.
                    val flow = SnapshotFlows.observe(ValueSelector(observed, 0))
                    val collector = TaggedCollector(extra as ChangeHandler, scope, 3)
                    started = true
                    if (callSuspend { flow.collect(collector) } === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            6.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val source = receiver as androidx.compose.foundation.interaction.c_2
                    val interaction = state as InteractionStart
                    started = true
                    // The start interaction is passed to c with this continuation. Extra is
                    // disposed only after that call finishes, directly or on resumption, and only
                    // if it is non-null.
                    if (source.c(interaction, this) === suspended) {
                        return suspended
                    }
                }
                (extra as Disposable?)?.dispose()
                return Unit
            }
            7.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val source = receiver as androidx.compose.foundation.interaction.c_2
                    val interaction = state as InteractionEnd
                    started = true
                    // Same flow as kind 6 but with an end interaction: extra is disposed after c
                    // completes, and is skipped if null.
                    if (source.c(interaction, this) === suspended) {
                        return suspended
                    }
                }
                (extra as Disposable?)?.dispose()
                return Unit
            }
            8.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val block = receiver as Function2<Any?, Any?, Any?>
                    val argument = state
                    started = true
                    // The scope in extra is cancelled with PointerCancellationException only after
                    // block returns normally. If block throws, here or on resumption, the
                    // exception propagates and the scope is not cancelled here.
                    if (block.invoke(argument, this) === suspended) {
                        return suspended
                    }
                }
                (extra as CoroutineScope).cancel(PointerCancellationException())
                return Unit
            }
            9.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val event = receiver as PointerEvent
                    val handler = state as EventHandler
                    // The handler receives the PointerNode's context, then the event, then this
                    // continuation.
                    val context = (extra as PointerNode).context
                    started = true
                    if (handler.invoke(context, event, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            10.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // receiver must be a Pair: first is the pointer event, and second is passed
                    // through untouched as the handler's third argument.
                    val pair = receiver as Pair<*, *>
                    val event = pair.first as PointerEvent
                    val value = pair.second
                    val handler = state as Function4<Any?, Any?, Any?, Any?, Any?>
                    val context = (extra as PointerNode).context
                    started = true
                    if (handler.invoke(context, event, value, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            11.toByte() -> {
                // isScrolling is true for exactly the span of the block: set before the first
                // call, and reset to false on normal completion or on any failure, including one
                // delivered on resumption.
                val scrolling = (state as ScrollableController).isScrolling
                val resuming = started
                var session: ScrollSession? = null
                if (!resuming) {
                    result.getOrThrow()
                    session = receiver as ScrollSession
                    // Set only on first entry; on resumption it is still true from that first
                    // entry.
                    scrolling.setValue(true)
                }
                try {
                    if (resuming) {
                        result.getOrThrow()
                    } else {
                        val block = extra as Function2<Any?, Any?, Any?>
                        started = true
                        if (block.invoke(session, this) === suspended) {
                            return suspended
                        }
                    }
                } catch (failure: Throwable) {
                    // Reset before rethrowing, so a cancelled or failing block does not leave the
                    // controller reporting that it is scrolling.
                    scrolling.setValue(false)
                    throw failure
                }
                scrolling.setValue(false)
                return Unit
            }
            12.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val controller = receiver as ScrollableController
                    // Runs the block inside coroutineScope through MutateBlock, using the given
                    // priority and the controller's mutex and delegate.
                    val mutex = controller.mutex
                    val delegate = controller.delegate
                    val priority = state as androidx.compose.foundation.n_2
                    // Builds a kind-11 body with state as the controller and extra as the block,
                    // so isScrolling is managed around it. Its receiver becomes the ScrollSession
                    // when MutateBlock invokes it through create.
                    val block = SuspendBody(controller, extra, null, 11)
                    started = true
                    val mutateBlock = MutateBlock(priority, mutex, block, delegate, null) as suspend CoroutineScope.() -> Any?
                    if (callSuspend { coroutineScope(mutateBlock) } === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            13.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val pointer = receiver as PointerReceiver
                    val action = state as ScrollAction
                    val node = extra as DraggableNode
                    // The action receives TaggedCallback tag 23, which wraps the pointer receiver
                    // and the draggable node.
                    val callback = TaggedCallback(pointer, node, 23)
                    started = true
                    if (action.invoke(callback, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            14.toByte() -> {
                val node = state as DraggableNode
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val scope = receiver as CoroutineScope
                    val onStopped = node.onDragStopped as Function3<Any?, Any?, Any?, Any?>
                    // The stop event's velocity goes through VelocityMath.times with factor 1.0f.
                    // A single component is then taken: VelocityMath.y for Vertical orientation
                    // and VelocityMath.x for any other.
                    val velocity = VelocityMath.times(1.0f, (extra as StopEvent).velocity)
                    val orientation = node.orientation
                    val defaults = DragDefaults.config
                    val delta = if (orientation == DragOrientation.Vertical) VelocityMath.y(velocity) else VelocityMath.x(velocity)
                    started = true
                    // onDragStopped receives the scope, that single-axis value and this
                    // continuation.
                    if (onStopped.invoke(scope, delta, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            15.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val scope = receiver as ScrollingScope
                    val action = state as ScrollAction
                    val logic = extra as ScrollingLogic
                    // The action receives TaggedCallback tag 24, which wraps the scrolling scope
                    // and the logic.
                    val callback = TaggedCallback(scope, logic, 24)
                    started = true
                    if (action.invoke(callback, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            16.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val session = receiver as ScrollSession
                    val logic = state as ScrollingLogic
                    // The session is stored on the logic before the block runs, so anything that
                    // reads logic.session while the block runs in logic.scope sees this session.
                    logic.session = session
                    val block = extra as Function2<Any?, Any?, Any?>
                    val scope = logic.scope
                    started = true
                    if (block.invoke(scope, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            17.toByte() -> {
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val scope = receiver as CoroutineScope
                    val block = state as EffectBlock
                    val effectState = extra as EffectState
                    started = true
                    // The effect block receives scope, the effect state and this continuation;
                    // there is no cleanup after it.
                    if (block.invoke(scope, effectState, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            18.toByte() -> {
                // Brings bounds into view. If the calculator yields bounds that the viewport does
                // not already show, a cancellable request is queued and the body suspends until it
                // is resumed or cancelled. Null or already-visible bounds finish at once.
                val node = receiver as ViewRequestNode
                if (started) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val viewport = node.viewport
                    val boundsCalculator = BoundsCalculator(node, state as LayoutHandle, extra as BoundsProvider)
                    started = true
                    val currentBounds = boundsCalculator.invoke() as Rect?
                    var outcome: Any?
                    if (currentBounds != null && !ViewportController.isVisible(viewport, currentBounds, 0L, 0L, 3)) {
                        // Built on the intercepted form of this continuation, so a later resume
                        // passes through the dispatcher rather than running inline.
                        val continuation = CancellableContinuationImpl<Any?>(intercepted(), 1)
                        continuation.initCancellability()
                        val request = ViewRequest(boundsCalculator, continuation)
                        val requests = viewport.requests
                        val queue = requests.state as ItemVector
                        // The bounds are computed again; if they are now null the request is never
                        // queued and the continuation resumes at once with Unit.
                        val newBounds = boundsCalculator.invoke() as Rect?
                        if (newBounds == null) {
                            continuation.resumeWith(Result.success(Unit))
                        } else {
                            // Registers a cancellation handler, TaggedCallback tag 22, over the
                            // request queue and this request.
                            continuation.invokeOnCancellation(TaggedCallback(requests, request, 22))
                            // The scan starts at the newest request. With an empty queue the range
                            // is 0 until 0, so first is 0 and last is -1, the loop is skipped and
                            // the request goes to index 0.
                            val range = 0 until queue.size
                            val first = range.first
                            var index = range.last
                            // Walk the queued requests from the newest and insert this one after the first
                            // request whose bounds contain it, or at the front if none does.
                            run insert@{
                                if (first <= index) {
                                    while (true) {
                                        val otherBounds = (queue.content[index] as ViewRequest).bounds.invoke() as Rect?
                                        if (otherBounds != null) {
                                            // Example: new bounds (10,10,50,50) and queued bounds
                                            // (0,0,100,100) intersect to (10,10,50,50), which
                                            // equals the new bounds, so the request is inserted
                                            // just after that entry.
                                            val overlap = newBounds.intersect(otherBounds)
                                            if (overlap == newBounds) {
                                                queue.add(index + 1, request)
                                                return@insert
                                            }
                                            if (overlap != otherBounds) {
                                                val cause = CancellationException("bringIntoView call interrupted by a newer, non-overlapping call")
                                                var cancelIndex = queue.size - 1
                                                if (index <= cancelIndex) {
                                                    while (true) {
                                                        (queue.content[cancelIndex] as ViewRequest).continuation.B(cause)
                                                        if (cancelIndex == index) {
                                                            break
                                                        }
                                                        cancelIndex--
                                                    }
                                                }
                                            }
                                        }
                                        // Stops after checking the oldest entry at index 0.
                                        if (index == first) {
                                            break
                                        }
                                        index--
                                    }
                                }
                                // Reached only when no queued request's bounds fully contain the
                                // new bounds.
                                queue.add(0, request)
                            }
                            // A scroll is started only when the viewport is not already animating;
                            // a running animation is left as it is.
                            if (!viewport.isAnimating) {
                                viewport.startScroll(0L)
                            }
                        }
                        // getResult returns the suspended marker if nothing has resumed the
                        // continuation yet. The null-bounds path has already resumed it, so that
                        // path gets a value, which is normalised to Unit.
                        outcome = continuation.getResult()
                        if (outcome === COROUTINE_SUSPENDED) {
                            // probeCoroutineSuspended reports the suspension to the coroutine
                            // debug probes before the marker is returned.
                            probeCoroutineSuspended(this)
                        }
                        if (outcome !== COROUTINE_SUSPENDED) {
                            outcome = Unit
                        }
                    } else {
                        outcome = Unit
                    }
                    if (outcome === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            else -> {
                // Runs the block in scope and reports its outcome to the completer. A value goes
                // to set, cancellation cancels the future and any other failure goes to
                // setException. Failures from the block or its resumption are never rethrown, and
                // the branch returns Unit.
                val completer = extra as FutureCompleter
                val resuming = started
                var scope: CoroutineScope? = null
                if (!resuming) {
                    // A failed first-entry result is thrown here, outside the try, so it is not
                    // reported to the completer.
                    result.getOrThrow()
                    scope = receiver as CoroutineScope
                }
                try {
                    val value: Any?
                    if (resuming) {
                        value = result.getOrThrow()
                    } else {
                        val block = state as Function2<Any?, Any?, Any?>
                        started = true
                        value = block.invoke(scope, this)
                        if (value === suspended) {
                            return suspended
                        }
                    }
                    completer.set(value)
                } catch (cancellation: CancellationException) {
                    // Cancelling the block cancels the future and releases the completer's references.
                    completer.cancelRequested = true
                    val future = completer.future
                    // The completer's references are cleared only when a future exists and its
                    // delegate.cancel(true) returns true; cancelRequested is set in every case.
                    if (future != null && future.delegate.cancel(true)) {
                        completer.tag = null
                        completer.future = null
                        completer.cancellationFuture = null
                    }
                } catch (failure: Throwable) {
                    // Any failure other than cancellation is passed to the future through
                    // setException and is not rethrown.
                    completer.setException(failure)
                }
                return Unit
            }
        }
    }

    // Runs a suspending call with this body as its continuation; returns its result or COROUTINE_SUSPENDED.
    private fun callSuspend(block: suspend () -> Any?): Any? = block.startCoroutineUninterceptedOrReturn(this)
}
