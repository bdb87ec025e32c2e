package coroutines;

import frames.StackFrame;

import jobs.StateConversions;

/**
 * Coroutine that hands its completion state to the wrapped {@link #delegate}.
 */
public class ResumeContinuation extends kotlinx.coroutines.a_2 implements StackFrame {
    public final kotlin.coroutines.d_2 delegate;

    public ResumeContinuation(kotlin.coroutines.d_2 delegate, kotlin.coroutines.h_2 context) {
        super(context, true);
        this.delegate = delegate;
    }

    @Override
    public final boolean b0() {
        return true;
    }

    public void onSuspendCancelled() {}

    /**
     * Direct path: the delegate is resumed on the current thread with no dispatching step in
     * between.
     */
    @Override
    public void I(Object state) {
        delegate.j(StateConversions.toResult(state));
    }

    @Override
    public void H(Object state) {
        kotlin.coroutines.d_2 intercepted = kotlin.coroutines.intrinsics.b_2.a(this.delegate);
        Dispatching.resumeCancellable(StateConversions.toResult(state), intercepted);
    }

    /**
     * Returns null when the delegate is not a StackFrame, which ends the frame chain here.
     */
    @Override
    public final StackFrame getCallerFrame() {
        kotlin.coroutines.d_2 delegate = this.delegate;
        StackFrame resultContinuation = delegate instanceof StackFrame ? (StackFrame) delegate : null;
        return resultContinuation;
    }
}
