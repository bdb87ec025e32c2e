/*
 * Static helpers for flows and channels, with no shared state. One wraps a flow in SafeFlow unless
 * it is already wrapped. One collects a flow through a transform-latest block. One forwards
 * channel elements into a collector.
 */
package app.flow

import channel.ElementChannel
import flowsupport.DiscardingCollector
import flowsupport.TransformLatestFlow
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

object FlowCollectors {
    @JvmStatic
    fun <T> ensureSafeFlow(flow: Flow<T>): Flow<T> {
        // Flows that are already SafeFlow or h_2 come back unchanged, so repeated calls never wrap
        // twice.
        return when (flow) {
            is kotlinx.coroutines.flow.h_2<*>, is SafeFlow<T> -> flow
            else -> SafeFlow(flow)
        }
    }

    @JvmStatic
    suspend fun <T> collectWith(flow: Flow<T>, block: suspend (T) -> Unit): Unit {
        val transform = LatestValueTransform(block, null)
        // The block runs inside a TransformLatestFlow with an empty context and SUSPEND overflow,
        // buffered with 0; results are discarded, so the call returns when the flow completes.
        FlowBuffers.buffer(
            TransformLatestFlow(transform, flow, EmptyCoroutineContext, -2, BufferOverflow.SUSPEND),
            0,
        ).collect(DiscardingCollector.instance)
    }

    @JvmStatic
    suspend fun <T> emitAllFromChannel(consumer: FlowCollector<T>, producer: ElementChannel<T>, consume: Boolean): Unit {
        var cause: Throwable? = null
        try {
            val iterator = producer.iterator()
            while (iterator.hasNext()) {
                consumer.emit(iterator.next())
            }
        } catch (e: Throwable) {
            // Records the failure so the finally block can choose the cancel cause.
            cause = e
            throw e
        } finally {
            // When consuming, the channel is cancelled; a failure that is not a cancellation gets wrapped.
            if (consume) {
                // If the consumer throws IllegalStateException, the channel is cancelled with a
                // CancellationException whose cause is that exception; normal completion cancels
                // with null.
                val cancel = cause?.let { it as? CancellationException }
                val cause2 = if (cause == null) {
                    null
                } else if (cancel != null) {
                    cancel
                } else {
                    CancellationException("Channel was consumed, consumer had failed")
                        .also { it.initCause(cause) }
                }
                producer.cancel(cause2)
            }
        }
    }
}
