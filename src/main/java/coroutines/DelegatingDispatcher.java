/*
 * Wraps another dispatcher under a fixed display name and forwards all work to it. The three
 * overridden dispatch methods go straight to the wrapped instance. Delay scheduling goes to the
 * wrapped dispatcher when it also implements DelayScheduler, and to DefaultDelay.INSTANCE
 * otherwise. That choice is made once, in the constructor.
 */
package coroutines;

import jobs.DefaultDelay;
import jobs.DelayScheduler;
import jobs.ScheduledHandle;

public final class DelegatingDispatcher extends kotlinx.coroutines.g_2 implements DelayScheduler {
    public final kotlinx.coroutines.g_2 dispatcher;
    /**
     * Fixed for the object's lifetime, so a wrapped dispatcher that is not a DelayScheduler always
     * has its delays handled by DefaultDelay.INSTANCE.
     */
    public final DelayScheduler delay;
    public final String name;

    public DelegatingDispatcher(kotlinx.coroutines.g_2 dispatcher, String str) {
        this.dispatcher = dispatcher;
        this.name = str;
        DelayScheduler dispatcherDelay = dispatcher instanceof DelayScheduler ? (DelayScheduler) this.dispatcher : null;
        this.delay = dispatcherDelay == null ? DefaultDelay.INSTANCE : dispatcherDelay;
    }

    /**
     * Each dispatch override passes context and runnable through unchanged, so behaviour matches
     * the wrapped dispatcher exactly.
     */
    @Override // kotlinx.coroutines.g_2
    public final void w(kotlin.coroutines.h_2 context, Runnable runnable) {
        this.dispatcher.w(context, runnable);
    }

    @Override // kotlinx.coroutines.g_2
    public final void x(kotlin.coroutines.h_2 context, Runnable runnable) {
        this.dispatcher.x(context, runnable);
    }

    @Override // kotlinx.coroutines.g_2
    public final boolean z(kotlin.coroutines.h_2 context) {
        return this.dispatcher.z(context);
    }

    @Override
    public final String toString() {
        return this.name;
    }

    @Override // jobs.DelayScheduler
    public final void scheduleResume(long time, kotlinx.coroutines.e_2 continuation) {
        this.delay.scheduleResume(time, continuation);
    }

    @Override // jobs.DelayScheduler
    public final ScheduledHandle runAfterDelay(long time, Runnable runnable, kotlin.coroutines.h_2 context) {
        return this.delay.runAfterDelay(time, runnable, context);
    }
}
