/*
 * Continuation for a suspending lookup: on resume it stores the outcome and flags itself, then
 * calls FlowLookups.lookup again with itself so that call can read the saved state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class CollectContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    public var holder: Ref.ObjectRef<*>? = null
    public var result: Any? = null

    public var stateBits: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Marks the continuation as resumed before re-entering the suspend function.
        stateBits = stateBits or Int.MIN_VALUE
        return FlowLookups.lookup(null, null, this)
    }
}
