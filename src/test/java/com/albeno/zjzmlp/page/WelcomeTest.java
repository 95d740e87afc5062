/*
 * Builds the welcome activity with storage write permission granted, moves its pager straight to
 * the last of its three pages and clicks that page's button, then checks the recorded start of
 * HomePageActivity and that the welcome is finishing.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.v4.view.ViewPager;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Three welcome pages; the last page's button opens the home page and closes the welcome. */
@RunWith(AppTestRunner.class)
public class WelcomeTest {
    @Test
    public void lastPageOpensHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup runs the lifecycle, so any permission check there already finds it
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());

        // false skips the scroll animation, so page index 2 is current at once.
        pager.setCurrentItem(2, false);
        welcome.findViewById(R.id.txv_goto_home).performClick();
        assertEquals(HomePageActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
