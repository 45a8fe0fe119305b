/*
 * Configures the Robolectric runner for the app's tests. createClassLoaderConfig decides, for each
 * test method, which classes the sandbox loads and rewrites. getTestLifecycleClass plugs in
 * Lifecycle, whose afterTest runs after every test. The cleanup resets static state that outlives
 * a test, and it has to run before the next test creates its application.
 */
package com.pelsatro.goddess;

import com.pelsatro.goddess.live.device.FavoriteStore;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;

/**
 * Robolectric, with the stand-in server (package tvstub) kept outside the sandbox so that every
 * test class talks to the one server of the JVM. LiveActivity ends the app with System.exit (clear
 * cache, MAC error, exit buttons): its package is instrumented and System.exit intercepted (with no
 * interceptor Robolectric makes the call return), so the test JVM goes on and the screens it leaves
 * are what the tests look at. Each test gets a new application, which installs
 * LeakCanary again (the app is debuggable): LeakCanary allows one install, so it is forgotten after
 * each test, as is FavoriteStore's instance, which holds the application it was made with.
 */
public class TvTestRunner extends RobolectricTestRunner {

    public TvTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration, so Robolectric's own rules stay in place and this
        // only adds to them.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("tvstub")
                .addInstrumentedPackage("com.pelsatro.goddess.live.activity")
                .addInterceptedMethod(new MethodRef("java/lang/System", "exit")).build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(java.lang.reflect.Method method) {
            // Clearing this static field is what lets the next test's application install
            // LeakCanary again.
            LeakCanaryInternals.installedRefWatcher = null;
            try {
                // The field is looked up by name through reflection. If FavoriteStore's instance
                // field is renamed, every test fails here once it has run.
                java.lang.reflect.Field instance = FavoriteStore.class.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                // Any reflection failure is rethrown unchecked, so the test that just ran fails
                // rather than leaving a stale store behind.
                throw new IllegalStateException(e);
            }
        }
    }
}
