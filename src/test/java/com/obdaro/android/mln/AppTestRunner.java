package com.obdaro.android.mln;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each test in a sandbox of its own, as a fresh app process: the app keeps process-wide state in
 * statics (its shared executor, which Robolectric's call of Application.onTerminate shuts down, its
 * stopwatch, session, root mode), which on Android start anew with each process. The sandbox is dropped
 * after its test, as the process would end.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static final AtomicInteger PROCESS_COUNT = new AtomicInteger();
    private final Map<FrameworkMethod, AndroidSandbox> mSandboxes = new ConcurrentHashMap<>();

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The counter makes each test's configuration unlike any earlier one, so Robolectric's
        // sandbox cache never matches it and every test gets a new sandbox. The name only has to
        // be unique.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process" + PROCESS_COUNT.incrementAndGet())
                .build();
    }

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        AndroidSandbox sandbox = super.getSandbox(method);
        // Kept per method so finallyAfterTest drops exactly the sandbox this test ran in.
        mSandboxes.put(method, sandbox);
        return sandbox;
    }

    @Override
    protected void finallyAfterTest(FrameworkMethod method) {
        // Robolectric's own teardown runs first, while the sandbox is still usable.
        super.finallyAfterTest(method);
        AndroidSandbox sandbox = mSandboxes.remove(method);
        try {
            // Robolectric keeps every sandbox it made for reuse; this one is never asked for again
            Field managerField = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
            managerField.setAccessible(true);
            Object manager = managerField.get(this);
            Field cacheField = manager.getClass().getDeclaredField("sandboxesByKey");
            cacheField.setAccessible(true);
            synchronized (manager) {
                Iterator<?> sandboxes = ((Map<?, ?>) cacheField.get(manager)).values().iterator();
                while (sandboxes.hasNext()) {
                    // Compared by identity, and every key that maps to this sandbox is removed.
                    if (sandboxes.next() == sandbox) {
                        sandboxes.remove();
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Shut down only after leaving the cache, so no later lookup can return it.
        sandbox.shutdown();
    }
}
