/*
 * Robolectric checks of the start flow: a MainActivity built without first storing a token hands
 * off to LandingActivity and finishes, and the landing screen opens registration and login and
 * needs two back presses to close.
 */
package com.evvotec.Putra_Reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutTokenTheLauncherOpensTheLandingScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Returns the earliest started intent not yet read, so this is what MainActivity launched
        // during setup.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void landingOpensRegisterAndLoginAndClosesOnSecondBack() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();

        landing.findViewById(R.id.btn_register).performClick();
        // Reading the intent consumes it, so the login check below sees only the second click's
        // intent.
        assertEquals(RegisterActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        landing.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

        // The first back press only toasts and keeps the screen open; the second one finishes it.
        landing.onBackPressed();
        assertEquals("Tekan lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertTrue(!landing.isFinishing());
        landing.onBackPressed();
        assertTrue(landing.isFinishing());
    }
}
