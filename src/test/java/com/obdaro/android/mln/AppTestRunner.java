package com.obdaro.android.mln;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each test in a sandbox of its own, as a fresh app process: the app keeps process-wide state in
 * statics (its shared executor, which Robolectric's call of Application.onTerminate shuts down, its
 * stopwatch, session, root mode), which on Android start anew with each process.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static final AtomicInteger PROCESS_COUNT = new AtomicInteger();

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process" + PROCESS_COUNT.incrementAndGet())
                .build();
    }
}
