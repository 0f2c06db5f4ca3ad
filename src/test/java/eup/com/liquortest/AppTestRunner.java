package eup.com.liquortest;

import eup.com.liquortest.server.EDriverServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Runs the app in Robolectric against the server stand-in: the stand-in starts before any App is
 * created, lives outside the sandbox (so tests and the app see one server), and is set back to its
 * seed before each test. A test whose name ends in "ServerDown" runs with it stopped.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws Exception {
        super(testClass);
        // Calling shared() while the runner is built makes the server exist before any test
        // creates an App.
        EDriverServer.shared();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The server package is loaded outside the sandbox class loader, so the tests and the app
        // share one server instance instead of each getting its own copy.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("eup.com.liquortest.server")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // This runs before super.beforeTest sets up the App, so the App never sees the last test's
        // data, nor a running server in a ServerDown test.
        EDriverServer.shared().reset();
        if (method.getName().endsWith("ServerDown"))
            EDriverServer.shared().stop();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void finallyAfterTest(FrameworkMethod method) {
        // Teardown runs first, so the server is started again only after the app of a ServerDown
        // test is gone.
        super.finallyAfterTest(method);
        try {
            if (method.getName().endsWith("ServerDown"))
                EDriverServer.shared().start();
        } catch (Exception ex) {
            // finallyAfterTest declares no checked exceptions, so a failed restart is rethrown
            // unchecked.
            throw new RuntimeException(ex);
        }
    }
}
