/*
 * Checks how Monitor finds thermal zones and reads sysfs files in a fixed tree. Monitor keeps the
 * chosen paths and types in static fields, so each test clears them first. BuildPath(typeFile,
 * typeText) is fed type names directly to pin down which match wins, and BuildPath() scans the two
 * roots named below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Reads the device stand-in's sysfs tree that stubs/device.sh mounts. */
public class MonitorTest {
    private static final String VIRTUAL = "/sys/devices/virtual/thermal/thermal_zone";
    private static final String CLASS = "/sys/class/thermal/thermal_zone";

    @Before
    public void forgetPaths() {
        // These fields are static, so paths found in one test would otherwise carry into the next.
        Monitor.mCPUTempPath = Monitor.mGPUTempPath = Monitor.mBatteryPath = null;
        Monitor.mCPUTempType = Monitor.mGPUTempType = null;
    }

    @Test
    public void readsTemperaturesBusyAndZoneTypes() {
        assertEquals("47200", Monitor.GetCPUTemp());
        assertEquals("43500", Monitor.GetGPUTemp());
        assertEquals("31500", Monitor.GetBatteryTemp());
        assertEquals("   2048    10000", Monitor.GetGPUBusy());
        // The first block lists the virtual tree's zone types and the block after the dashes lists
        // the class tree's.
        assertEquals("gpu-0\ngpuss-0\nbattery\n-----------------\ncpu-0-0\ncpuss-0\nbattery\n", Monitor.GetAllType());
    }

    @Test
    public void cpussReplacesAnEarlierCpuMatchButCpuNeverReplaces() {
        // A cpuss match replaces an earlier cpu match, and a later plain cpu match leaves it as it
        // is.
        Monitor.BuildPath("/a/type", "cpu-0");
        Monitor.BuildPath("/b/type", "cpuss-0");
        assertEquals("/b/temp", Monitor.mCPUTempPath);
        Monitor.BuildPath("/c/type", "cpu-1");
        assertEquals("/b/temp", Monitor.mCPUTempPath);

        forgetPaths();
        // The same result comes when cpuss is seen first, so the outcome does not depend on scan
        // order.
        Monitor.BuildPath("/b/type", "cpuss-0");
        Monitor.BuildPath("/c/type", "cpu-1");
        assertEquals("/b/temp", Monitor.mCPUTempPath);
    }

    @Test
    public void batteryKeepsTheLastMatch() {
        // Battery has no ranking: the later match simply overwrites the earlier one.
        Monitor.BuildPath("/a/type", "battery");
        Monitor.BuildPath("/b/type", "bms-battery");
        assertEquals("/b/temp", Monitor.mBatteryPath);
    }

    @Test
    public void secondTreeIsScannedOnlyWithoutACpuInTheFirst() throws Exception {
        Path type = Paths.get(VIRTUAL + "0/type");
        // Renaming the virtual tree's first zone gives that tree a CPU zone, so the class tree is
        // not scanned; the finally block restores the shared file for the other tests.
        Files.writeString(type, "cpu-0-0\n");
        try {
            Monitor.BuildPath();
            assertEquals(VIRTUAL + "0/temp", Monitor.mCPUTempPath);
            assertEquals(VIRTUAL + "2/temp", Monitor.mBatteryPath);
        } finally {
            Files.writeString(type, "gpu-0\n");
        }
        forgetPaths();
        Monitor.BuildPath();
        // With the original types the virtual tree has no CPU zone, so the class tree is scanned;
        // its cpuss zone wins, and its battery, as the later battery match, replaces the first
        // tree's.
        assertEquals(CLASS + "1/temp", Monitor.mCPUTempPath);
        assertEquals(CLASS + "2/temp", Monitor.mBatteryPath);
    }

    @Test
    public void unreadablePathsGiveNull() {
        // A null path and a missing file both give null and do not throw, while an existing temp
        // file reads back as digits.
        assertNull(Monitor.ReadLine(null));
        assertNull(Monitor.ReadLine("/sys/class/thermal/thermal_zone99/temp"));
        assertTrue(Monitor.ReadLine(CLASS + "0/temp").matches("\\d+"));
    }
}
