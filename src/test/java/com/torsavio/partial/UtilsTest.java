/*
 * Robolectric unit tests that fix the expected results of Utils' password check, its check for
 * runs of four characters, its Google Play services check and its touch hit test against a
 * laid-out view.
 */
package com.torsavio.partial;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.jaldemex.casacam.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void passwordRules() {
        // Accepted passwords give "success"; otherwise the expected answer names the problem: "<2"
        // for letters alone or empty input, the space, the second argument ("1"), the repeated
        // run, or "???" for null.
        assertEquals("success", Utils.CheckPasswordValid("abc123"));
        assertEquals("success", Utils.CheckPasswordValid("Ab-x9"));
        assertEquals("<2", Utils.CheckPasswordValid("abcDEF"));
        assertEquals("<2", Utils.CheckPasswordValid(""));
        assertEquals(" ", Utils.CheckPasswordValid("abc 123"));
        assertEquals("1", Utils.CheckPasswordValid("abc123", "1"));
        assertEquals("aaaa", Utils.CheckPasswordValid("xaaaa1"));
        assertEquals("$$$$", Utils.CheckPasswordValid("ab$$$$"));
        assertEquals("???", Utils.CheckPasswordValid(null));
    }

    @Test
    public void runsOfFourAreRefused() {
        // Ascending (1234) and descending (dcba) runs of four are expected to fail; a broken run
        // (1235) or a run of three passes.
        assertEquals("fail", Utils.CheckContinueNumber("x1234y"));
        assertEquals("fail", Utils.CheckContinueNumber("dcba"));
        assertEquals("success", Utils.CheckContinueNumber("1235"));
        assertEquals("success", Utils.CheckContinueNumber("123"));
    }

    @Test
    public void googleServicesAreMissingOnThisHost() {
        assertFalse(Utils.IsGoogleServicesAvailable(TestEnv.context()));
    }

    @Test
    public void touchIsInRangeOfTheViewWithItsEdges() {
        LinearLayout view = new LinearLayout(TestEnv.context());
        // The view spans x 0–100 and y 0–50; (100, 50) counts as inside, so both edges are
        // included, while one pixel past either edge is outside.
        view.layout(0, 0, 100, 50);
        long now = SystemClock.uptimeMillis();
        assertTrue(Utils.inRangeOfView(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0)));
        assertFalse(Utils.inRangeOfView(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 101, 20, 0)));
        assertFalse(Utils.inRangeOfView(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 51, 0)));
    }
}
