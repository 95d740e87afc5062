/*
 * Checks the app's crash handler end to end on a real background thread. The shadow records the
 * kill and then aborts the crashing thread. That lets the test observe the toast before the kill
 * by polling, and the kill after it by joining.
 */
package com.albeno.zjzmlp.crash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.albeno.zjzmlp.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** An uncaught exception shows the toast, then the process is ended after the wait. */
@RunWith(AppTestRunner.class)
@Config(shadows = CrashHandlerTest.EndingProcess.class)
public class CrashHandlerTest {
    /** Records the kill as Robolectric does, then ends the crashed thread so System.exit never runs here. */
    @Implements(Process.class)
    public static class EndingProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            // Robolectric's own record is what ShadowProcess.wasKilled reads later.
            ShadowProcess.killProcess(pid);
            throw new IllegalStateException("process ended");
        }
    }

    @Test
    public void uncaughtExceptionToastsThenEndsProcess() throws Exception {
        // The Application must already have installed the handler before any test code runs.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Thread crashing = new Thread(() -> {
            throw new RuntimeException("crash");
        });
        crashing.start();
        // Polls up to 100 times at 20 ms, two seconds in all, for the first toast.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(ShadowToast.showedToast("程序出现异常，即将退出～"));
        // The process is not yet killed right after the toast, because the handler waits before
        // ending it.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Joining waits out that delay. The thread ends when the shadow's exception is thrown.
        crashing.join(5000);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
