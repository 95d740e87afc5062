package com.albeno.zjzmlp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.albeno.zjzmlp.net.HttpClient;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import stubs.backend.BackendServer;

/**
 * Runs a test the way the app runs on a phone with its backend: the backend stand-in is up and
 * HttpClient points at it (System property idphoto.backend) before Robolectric creates the
 * Application from the manifest. The stand-in's classes are shared with the test, so a test can
 * play a phone or a payment provider through it.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Set once on the runner's own class and copied into each sandbox's class of the same name. It
     * is null only before the first test.
     */
    public static BackendServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Leaving stubs.backend to the parent loader means the runner and the sandboxed test see
        // one BackendServer class, so the reflective set below is type-compatible.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.backend")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Only the first test starts the server. Later tests reuse it along with the data it
        // holds.
        if (server == null) {
            server = BackendServer.start();
            System.setProperty(HttpClient.BACKEND_PROPERTY, server.baseUrl());
        }
        // The test sees the sandbox's own copy of this class: hand it the same server.
        sandbox.bootstrappedClass(AppTestRunner.class).getField("server").set(null, server);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** Runs the main looper until the app's requests have come back and nothing is left to run. */
    public static void settle() throws InterruptedException {
        okhttp3.Dispatcher dispatcher = HttpClient.getInstance().getClient().dispatcher();
        // Stops after three quiet rounds in a row, or after 250 rounds (at least five seconds of
        // sleeps). A busy round resets the count: idle, idle, busy, idle, idle, idle ends at round
        // six.
        for (int quiet = 0, round = 0; quiet < 3 && round < 250; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives OkHttp's worker threads time to deliver answers, which then post
            // work to the main looper for the next round.
            Thread.sleep(20);
            boolean idle = dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
    }
}
