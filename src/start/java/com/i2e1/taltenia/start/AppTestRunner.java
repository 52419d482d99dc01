/*
 * Configures Robolectric for the app. The constructor runs before any sandbox exists and sets
 * JVM-wide system properties that app code inside every sandbox reads; createClassLoaderConfig
 * makes each test method's configuration distinct so it gets its own sandbox, and finallyAfterTest
 * shuts the cached sandboxes down once the test ends.
 */
package com.i2e1.taltenia.start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.server.StubServer;

/**
 * Robolectric runner for the app: before any test runs it starts the backend stand-in (one per JVM)
 * and points the app's server setting at it, so every request the app makes reaches this machine.
 * Each test gets its own sandbox, as each run of the app on a device gets its own process: the
 * app's singletons and static state never carry over from one test to the next.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        System.setProperty("taltenia.server", StubServer.shared().baseUrl());
        // Retrofit picks its platform by this property: on a device ("Dalvik") it hands every
        // answer to the main thread, as the app's callbacks expect; elsewhere to OkHttp's threads.
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // stubs.server is loaded by the runner's own class loader rather than each sandbox's, so
        // app code reaches the one server started here and it outlives sandbox shutdowns.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.server")
                // never a real class: it only makes this test's sandbox its own
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }

    /**
     * A test's sandbox is never used again (each test has its own), so it is shut down and dropped
     * from Robolectric's cache once the test is over; memory then stays flat however many tests run.
     */
    @Override
    protected void finallyAfterTest(FrameworkMethod method) {
        // Robolectric's own cleanup runs first, while the sandbox is still alive.
        super.finallyAfterTest(method);
        try {
            // sandboxManager and sandboxesByKey are private fields reached by reflection; a
            // missing one turns into an IllegalStateException after the test.
            Field managerField = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
            managerField.setAccessible(true);
            Object manager = managerField.get(this);
            Field cacheField = manager.getClass().getDeclaredField("sandboxesByKey");
            cacheField.setAccessible(true);
            synchronized (manager) {
                Map<?, ?> cache = (Map<?, ?>) cacheField.get(manager);
                // Every cached sandbox is shut down before the map is cleared, not only this
                // test's.
                for (Object sandbox : cache.values()) {
                    ((Sandbox) sandbox).shutdown();
                }
                cache.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
