/*
 * Writes lines with android.util.Log and reads them back through LogcatUtil's GetLog and
 * GetErrorLog. ShadowLog mirrors each line to the file named by LOGCAT_FILE, so what was logged in
 * a test is what the helper reads. The tests cover tag filtering, each level including the ones
 * above it, a null or empty tag meaning every tag, and the limits on line counts.
 */
package com.renberex.bbq2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.renberex.bbq2.LogcatUtil.LogType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Reads the app's log through the stand-in logcat on PATH (stubs/bin/logcat). */
@RunWith(RobolectricTestRunner.class)
public class LogcatUtilTest {
    /** Starts each test on an empty log, so that the 999-line cap reaches this test's lines. */
    @Before
    public void emptyLog() throws IOException {
        // Opening the file without append empties it, and autoflush sends each line to the file
        // before the helper reads it.
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE")), true);
    }

    private static int lines(String log) {
        // Counts newline characters: "a\nb\n" splits into three pieces with -1 and so counts as 2
        // lines.
        return log.isEmpty() ? 0 : log.split("\n", -1).length - 1;
    }

    @Test
    public void errorLogOfATagHasItsErrorLines() {
        Log.e("LogcatJob", "socket lost");
        Log.i("LogcatJob", "reconnecting");
        String log = LogcatUtil.GetErrorLog("LogcatJob", 999);
        // Lines are matched by level letter and tag right after a newline, so the info line of the
        // same tag must not appear.
        assertTrue(log.contains("\nE/LogcatJob("));
        assertTrue(log.contains("): socket lost"));
        assertFalse(log.contains("reconnecting"));
    }

    @Test
    public void eachLevelShowsItselfAndAbove() {
        String tag = "LogcatLevels";
        Log.v(tag, "level V");
        Log.d(tag, "level D");
        Log.i(tag, "level I");
        Log.w(tag, "level W");
        Log.e(tag, "level E");
        LogType[] types = {LogType.Verbose, LogType.Debug, LogType.Info, LogType.Warn, LogType.Error, LogType.Fatal};
        for (int t = 0; t < types.length; t++) {
            String log = LogcatUtil.GetLog(tag, types[t], 999);
            for (int level = 0; level < 5; level++) {
                // The letters in "VDIWE" follow the order of the types array, so a level shows
                // exactly when its index is at or above the asked one; Fatal shows none of the
                // five.
                assertEquals(types[t] + " " + level, level >= t, log.contains("level " + "VDIWE".charAt(level)));
            }
        }
    }

    @Test
    public void noTagMeansEveryTag() {
        Log.d("LogcatAnyA", "any a");
        Log.e("LogcatAnyB", "any b");
        // A null tag with Silent returns both tags' lines.
        String all = LogcatUtil.GetLog(null, LogType.Silent, 999);
        assertTrue(all.contains("any a") && all.contains("any b"));
        String errors = LogcatUtil.GetLog("", LogType.Error, 999);
        assertTrue(errors.contains("any b"));
        // An empty tag also means every tag, and the Error level still drops the debug line.
        assertFalse(errors.contains("\nD/"));
    }

    @Test
    public void lineCountsAreBounded() {
        for (int i = 0; i < 1000; i++) {
            Log.i("LogcatBulk", "line " + i);
        }
        // A count of -1 returns 100 lines, a count above 999 is cut to 999 of the 1000 written,
        // and 0 returns an empty string.
        assertEquals(100, lines(LogcatUtil.GetLog("LogcatBulk", LogType.Info, -1)));
        assertEquals(999, lines(LogcatUtil.GetLog("LogcatBulk", LogType.Info, 5000)));
        assertEquals("", LogcatUtil.GetLog("LogcatBulk", LogType.Info, 0));
    }
}
