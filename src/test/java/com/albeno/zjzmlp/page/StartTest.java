/*
 * Launches SplashActivity twice and reads which page each launch starts: the welcome pages first,
 * then home, so the first launch leaves state the second one reads.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.albeno.zjzmlp.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the welcome pages on a version's first run, the home page after. */
@RunWith(AppTestRunner.class)
public class StartTest {
    /**
     * Each call builds a fresh splash page; getNextStartedActivity consumes the intent it returns,
     * so one call never sees the other's.
     */
    private String launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void firstRunOpensWelcomeThenHome() {
        assertEquals(WelcomeActivity.class.getName(), launch());
        assertEquals(HomePageActivity.class.getName(), launch());
    }
}
