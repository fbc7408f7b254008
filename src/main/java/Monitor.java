/*
 * Finds and reads the temperature files of the device's thermal zones in sysfs. The first CPU, GPU
 * or battery read calls BuildPath, which walks zones 0 to 99 and reads each zone's type line. It
 * passes each zone it finds to the two-argument BuildPath, which stores that zone's temp file in
 * static fields shared by all getters. Every value is the raw first line of a file, returned
 * through ReadLine, or null when the file can't be read.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Monitor {
    /**
     * GetGPUBusy reads this file directly, without the zone scan, and returns its first line
     * unparsed.
     */
    static final String GPUBusy = "/sys/class/kgsl/kgsl-3d0/gpubusy";

    static String mCPUTempPath;
    static String mGPUTempPath;
    static String mBatteryPath;

    /**
     * Holds the type of the zone currently chosen, so a later zone can decide whether to replace
     * it; a first cpuss-0 or gpuss-0 match sets only the path and leaves this null, so later
     * non-step zones no longer replace it.
     */
    static String mCPUTempType;
    static String mGPUTempType;

    public static String GetCPUTemp() {
        // While no CPU zone exists the path stays null, so each call rescans every zone and
        // returns null.
        if (mCPUTempPath == null) {
            BuildPath();
        }

        return ReadLine(mCPUTempPath);
    }

    public static String GetGPUTemp() {
        if (mGPUTempPath == null) {
            BuildPath();
        }

        return ReadLine(mGPUTempPath);
    }

    public static String GetBatteryTemp() {
        if (mBatteryPath == null) {
            BuildPath();
        }

        return ReadLine(mBatteryPath);
    }

    public static String GetGPUBusy() {
        return ReadLine(GPUBusy);
    }

    public static String GetAllType() {
        String str = "";

        for (int i = 0; i < 100; ++i) {
            String path = String.format("/sys/devices/virtual/thermal/thermal_zone%d/type", i);
            String type = ReadLine(path);
            // An absent zone reads as null and is skipped, so gaps in the numbering do not end the
            // scan.
            if (type == null) {
                continue;
            }

            str += type + "\n";
        }

        str += "-----------------\n";

        for (int i = 0; i < 100; ++i) {
            String path = String.format("/sys/class/thermal/thermal_zone%d/type", i);
            String type = ReadLine(path);
            if (type == null) {
                continue;
            }
            str += type + "\n";
        }

        return str;
    }

    static void BuildPath() {
        for (int i = 0; i < 100; ++i) {
            String path = String.format("/sys/devices/virtual/thermal/thermal_zone%d/type", i);
            String type = ReadLine(path);

            if (type == null) {
                continue;
            }

            BuildPath(path, type);
        }

        // The /sys/class/thermal tree is scanned only when the virtual tree gave no CPU zone, so
        // its GPU and battery zones are otherwise ignored.
        if (mCPUTempPath != null)
            return;

        for (int i = 0; i < 100; ++i) {
            String path = String.format("/sys/class/thermal/thermal_zone%d/type", i);
            String type = ReadLine(path);

            if (type == null) {
                continue;
            }

            BuildPath(path, type);
        }
    }

    /**
     * A "cpuss-0" zone replaces an earlier "cpu-" match, but a "cpu-" zone never replaces
     * anything, and a "cpuss-0-step" zone replaces any match. The GPU prefixes follow the same
     * rule. Battery keeps the last matching zone.
     */
    static void BuildPath(String path, String type) {
        if (type.startsWith("cpu-")) {
            if (mCPUTempPath == null) {
                // Turns ".../thermal_zone3/type" into ".../thermal_zone3/temp", the same zone's
                // temperature file.
                mCPUTempPath = path.replace("/type", "/temp");
                mCPUTempType = type;
            }
        }
        else if (type.startsWith("gpu-")) {
            if (mGPUTempPath == null) {
                mGPUTempPath = path.replace("/type", "/temp");
                mGPUTempType = type;
            }
        }
        else if (type.startsWith("cpuss-0") && !type.equals("cpuss-0-step")) {
            if (mCPUTempPath == null) {
                mCPUTempPath = path.replace("/type", "/temp");
            } else if (mCPUTempType != null && mCPUTempType.startsWith("cpu-")) {
                mCPUTempPath = path.replace("/type", "/temp");
                mCPUTempType = type;
            }
        }
        else if (type.startsWith("gpuss-0") && !type.equals("gpuss-0-step")) {
            if (mGPUTempPath == null) {
                mGPUTempPath = path.replace("/type", "/temp");
            } else if (mGPUTempType != null && mGPUTempType.startsWith("gpu-")) {
                mGPUTempPath = path.replace("/type", "/temp");
                mGPUTempType = type;
            }

        }
        else if (type.equals("cpuss-0-step")) {
            mCPUTempPath = path.replace("/type", "/temp");
            mCPUTempType = type;
            return;
        } else if (type.equals("gpuss-0-step")) {
            mGPUTempPath = path.replace("/type", "/temp");
            mGPUTempType = type;
            return;
        } else if (type.contains("battery")) {
            // Matches "battery" anywhere in the type, and only after every CPU and GPU test has
            // failed.
            mBatteryPath = path.replace("/type", "/temp");
        }
    }

    public static String ReadLine(String path) {
        if (path == null)
            return null;
        // try-with-resources closes the reader even if readLine throws; a missing file raises
        // FileNotFoundException, an IOException, so it also yields null, as does an empty file.
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            return r.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
