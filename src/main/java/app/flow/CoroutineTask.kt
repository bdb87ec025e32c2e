package app.flow

import android.content.Context
import android.view.textclassifier.TextClassifier
import callbacks.FutureCanceller
import classify.ClassificationTask
import compat.ClassifierCompat
import concurrent.DirectExecutor
import concurrent.ResolvableFuture
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference
import jobs.JobWrapper
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import listeners.ContinuationListener
import model.WorkerSpec
import runtime.TaskFutures
import runtime.WorkerAwait
import streams.ChannelFlowSource
import tasks.SerialTask
import text.ClassifierHolder
import text.ClassifierLoader
import utils.LogTags
import utils.NotificationTask
import utils.NotificationUpdater
import work.AtomicRefs
import work.ForegroundInfo
import work.Logger

/**
 * Coroutine body shared by four tasks; [caseId] selects which one runs.
 */
class CoroutineTask(
    @JvmField var input: Any?,
    @JvmField var source: Any?,
    @JvmField val holder: Any?,
    @JvmField val param: Any?,
    @JvmField val caseId: Byte
) : suspend (CoroutineScope) -> Any? {

    /**
     * Builds the caseId 3 variant, which invoke routes to runTextClassifier: holder supplies the
     * mutex and cached classifier, and block becomes param, which is handed on to the
     * classification task.
     */
    constructor(holder: ClassifierHolder, block: Function2<*, *, *>) : this(null, null, holder, block, 3.toByte())

    /**
     * Builds the caseId 1 variant: factory becomes source, reference becomes holder and block
     * becomes param, matching the casts in runWithReference.
     */
    constructor(factory: (CoroutineScope) -> Any?, reference: AtomicReference<*>, block: Function2<*, *, *>) :
        this(null, factory, reference, block, 1.toByte())

    /**
     * Any caseId other than 0, 1 or 2 falls through to the text classifier path, so the caseId 3
     * constructor and any unexpected value both end there.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (caseId.toInt()) {
        0 -> runFlowCollect()
        1 -> runWithReference(scope)
        2 -> runForeground()
        else -> runTextClassifier()
    }

    /**
     * Chooses a collection strategy by comparing the RetryPolicy in input by identity against two
     * known instances; every other policy takes the channel-based path, and the method always
     * returns Unit.
     */
    private suspend fun runFlowCollect(): Any? {
        val upstream = source as Flow<Any?>
        val collector = holder as kotlinx.coroutines.flow.e_2<Any?>
        val policy = input as RetryPolicy
        when {
            policy === RetryPolicies.immediate -> upstream.collect(collector)
            // The deferred policy suspends in awaitFirst with the collector's context before
            // upstream collection starts.
            policy === RetryPolicies.deferred -> {
                // Wait for the first match before collecting
                val task = ForegroundTask(2, null)
                val childContext = collector.g()
                ExecutorHelper.awaitFirst(childContext, task)
                upstream.collect(collector)
            }
            else -> {
                // Other policies wrap the policy in a channel-backed source bound to the
                // collector's context, pass it through two transform layers, and collect the
                // result with a ProgressCollector holding upstream and collector.
                val sharedFlow = ChannelFlowSource(
                    FlowState(policy, null),
                    collector.g(),
                    EmptyCoroutineContext,
                    -2,
                    BufferOverflow.SUSPEND
                )
                val mapped = FlowOperators.adapt(
                    FlowOperators.adapt(TransformedFlow(sharedFlow, FlowStep(2, null, 0.toByte()), 1.toByte()))
                )
                FlowOperators.collectWith(
                    mapped,
                    ProgressCollector(upstream, collector, param as Float, null, 0.toByte())
                )
            }
        }
        return Unit
    }

    /**
     * Keeps at most one running action per AtomicReference. The action runs first, its result is
     * wrapped with this job, and that wrapper replaces any earlier one, whose job is cancelled
     * before param runs on the new value.
     */
    private suspend fun runWithReference(scope: CoroutineScope): Any? {
        val ref = holder as AtomicReference<Any?>
        val action = source as (CoroutineScope) -> Any?
        val shared = JobWrapper(scope.coroutineContext.job, action(scope))
        // Cancel the previously registered job before running this one
        val previous = ref.getAndSet(shared) as JobWrapper?
        if (previous != null) {
            // cancelAndJoin suspends until the previous job has finished, so the two bodies never
            // overlap. If this coroutine is cancelled while waiting, param never runs.
            previous.job.cancelAndJoin()
        }
        try {
            return (param as suspend (Any?) -> Any?).invoke(shared.value)
        } finally {
            // Clears the reference only while it still holds this wrapper, so a newer caller that
            // has already replaced it is not erased.
            AtomicRefs.compareAndSet(ref, shared, null)
        }
    }

    /**
     * Obtains ForegroundInfo from the worker session, then submits a NotificationTask on the
     * updater's serial executor and returns that future's result.
     */
    private suspend fun runForeground(): Any? {
        val job = source as WorkerSpec
        val fallback = job.workerName
        val session = input as androidx.work.h_2
        val info = WorkerAwait.await(session.b(), session) as ForegroundInfo?
            ?: throw IllegalStateException("Worker was marked important ($fallback) but did not provide ForegroundInfo")
        Logger.get().debug(LogTags.TAG, "Updating notification for $fallback")
        val updater = holder as NotificationUpdater
        val context = param as Context
        val id: UUID = session.b.a
        val executor = updater.taskExecutor.serialExecutor
        val future = TaskFutures.submit(
            SerialTask(executor, NotificationTask(updater, id, info, context, 0.toByte()), 1.toByte())
        )
        val delegate = future.delegate
        try {
            // Fast path: a future that is already done returns its value without suspending, and
            // an ExecutionException is unwrapped so the caller sees the original cause.
            if (delegate.isDone) {
                return ResolvableFuture.getDone(future)
            }
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
        // Otherwise a listener on DirectExecutor resumes the continuation, and cancelling the
        // coroutine cancels the future through FutureCanceller.
        return suspendCancellableCoroutine<Any?> { continuation ->
            delegate.addListener(ContinuationListener(future, continuation, 2.toByte(), false), DirectExecutor.INSTANCE)
            continuation.invokeOnCancellation(FutureCanceller(future, 11.toByte()))
        }
    }

    /**
     * The mutex is held only while choosing the classifier, so concurrent callers share one cached
     * instance; classification itself runs outside the lock.
     */
    private suspend fun runTextClassifier(): Any? {
        val wrapper = holder as ClassifierHolder
        val lock = wrapper.mutex
        lock.lock(null)
        val fallback: TextClassifier?
        try {
            // Reuse the cached classifier unless it is missing or stale
            val cached = wrapper.classifier
            // The cached classifier is reused only when it is non-null and ClassifierCompat does
            // not report it stale; otherwise ClassifierLoader runs through z_2.b with 300L.
            fallback = if (cached != null && !ClassifierCompat.isStale(cached)) {
                cached
            } else {
                kotlinx.coroutines.z_2.b(300L, ClassifierLoader(wrapper, null, 0.toByte())) as TextClassifier?
            }
        } finally {
            // Unlocking in finally releases the mutex even when the loader throws.
            lock.unlock(null)
        }
        // The chosen classifier, which may be null, goes with param into ClassificationTask, and
        // that task runs through z_2.b with 200L.
        val tasks = ClassificationTask(fallback, param, null, 11.toByte())
        return kotlinx.coroutines.z_2.b(200L, tasks)
    }
}
