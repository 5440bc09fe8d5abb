/*
 * Combines a scheduled thread pool with the IdlingResource contract, so one object runs delayed
 * tasks and also answers idleness queries and callback registration. Both schedule overloads and
 * the afterExecute and terminated hooks are overridden. The beforeExecute hook adds nothing before
 * each task.
 */
package androidx.test.espresso.idling.concurrent;

import androidx.test.espresso.IdlingResource;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ScheduledThreadPoolExecutor that is also an IdlingResource.
 */
public class IdlingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor implements
        IdlingResource {

    protected IdlingScheduledThreadPoolExecutor() {
        // Passes a core pool size of zero to the scheduled pool.
        super(0);
    }

    @Override
    public String getName() {
        throw null;
    }

    @Override
    public boolean isIdleNow() {
        throw null;
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback callback) {
        throw null;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay,
            TimeUnit unit) {
        throw null;
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay,
            TimeUnit unit) {
        throw null;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        throw null;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
    }

    @Override
    protected void terminated() {
        // The parent's termination hook runs first, before this class's own step.
        super.terminated();
        throw null;
    }

}
