/*
 * Checks that Robolectric creates SimpleAppApplication from the manifest, that its static getter
 * returns that instance, and that the interstitial load and show are reported on standard output,
 * which each test captures and then restores.
 */
package com.ellenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleAppApplicationTest {
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        // Autoflush is on, so every println reaches the buffer at once.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    @Test
    public void startCreatesTheAppFromTheManifestAndLoadsTheInterstitial() {
        assertSame(RuntimeEnvironment.getApplication(), SimpleAppApplication.getSimpleAppApplication());
        // Runs the stub's posted onAdLoaded, which prints the load line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ADS LOADED ============", printed.toString().trim());
    }

    @Test
    public void showAdsShowsOnTheMainThreadAndLoadsAFreshAdAfterClose() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Discards the load line so that only output from showAds is compared.
        printed.reset();
        Thread caller = new Thread(() -> SimpleAppApplication.getSimpleAppApplication().showAds());
        caller.start();
        caller.join();
        // Nothing is printed yet because the show is handed to the main thread rather than run on
        // the calling thread.
        assertEquals("", printed.toString());
        shadowOf(Looper.getMainLooper()).idle();
        String out = printed.toString();
        // (?s) lets the pattern span line breaks; it requires the show line and then exactly one
        // new load line.
        assertTrue(out, out.matches("(?s)Show ADS:=======\\s+ADS LOADED ============\\s*"));
    }
}
