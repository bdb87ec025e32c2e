/*
 * Class-loading work for stack-trace support, done once in a static initializer. It fixes
 * DEBUG_MODE at 0 and calls coroutineBoundary on a fresh ArtificialStackFrames. It then reads the
 * canonical names of BaseContinuation and of this class, each wrapped with kotlin.p_2. When a read
 * fails, a fixed fully qualified class name is substituted.
 */
package coroutines;

import _COROUTINE.ArtificialStackFrames;

import frames.BaseContinuation;

public abstract class StackTraceConfig {
    public static final int DEBUG_MODE;

    static {
        DEBUG_MODE = 0;
        // Runs during class initialization, so anything it throws makes this class fail to
        // initialize.
        new ArtificialStackFrames().coroutineBoundary();
        Object baseContinuationResult;
        try {
            baseContinuationResult = kotlin.p_2.b(BaseContinuation.class.getCanonicalName());
        } catch (Throwable e) {
            baseContinuationResult = kotlin.p_2.b(kotlin.r_2.a(e));
        }
        // Falls back to the known name when the class name could not be read
        String baseContinuationImpl = (String) (kotlin.p_2.c(baseContinuationResult) != null
                ? "kotlin.coroutines.jvm.internal.BaseContinuationImpl" : baseContinuationResult);
        Object stackTraceRecoveryResult;
        try {
            // Same pattern as above, but the fallback text is the StackTraceRecoveryKt name.
            stackTraceRecoveryResult = kotlin.p_2.b(StackTraceConfig.class.getCanonicalName());
        } catch (Throwable e) {
            stackTraceRecoveryResult = kotlin.p_2.b(kotlin.r_2.a(e));
        }
        String stackTraceRecoveryClassName = (String) (kotlin.p_2.c(stackTraceRecoveryResult) != null
                ? "kotlinx.coroutines.internal.StackTraceRecoveryKt" : stackTraceRecoveryResult);
    }
}
