/*
 * Pairs a plain ThreadPoolExecutor with the IdlingResource contract. It overrides task submission
 * through execute, which is synchronized so that concurrent submissions take the executor's
 * monitor one at a time. It also overrides the afterExecute and terminated hooks.
 */
package androidx.test.espresso.idling.concurrent;

import androidx.test.espresso.IdlingResource;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A ThreadPoolExecutor that is also an IdlingResource.
 */
public class IdlingThreadPoolExecutor extends ThreadPoolExecutor implements IdlingResource {

    protected IdlingThreadPoolExecutor() {
        super(0, 0, 0, null, null);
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
    public synchronized void execute(Runnable task) {
        throw null;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        throw null;
    }

    @Override
    protected void terminated() {
        // The inherited termination hook runs before anything this override adds.
        super.terminated();
        throw null;
    }

}
