/*
 * Runs the logcat command in dump mode and returns up to a capped number of its output lines as
 * one string, each line preceded by a newline. GetErrorLog is a shortcut that fixes the level to
 * errors. GetLog turns a tag and a level into a single filter argument, reads the process output
 * into the shared buffer and returns its text.
 */
package com.renberex.bbq2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * One buffer is shared by every call, one call at a time: each GetLog clears it, refills it, and returns a String copy
 * of its contents at the end.
 */
public class LogcatUtil {
    public static StringBuffer SBF = new StringBuffer();

    public static String GetErrorLog(String filterTag, int maxLines) {
        return GetLog(filterTag, LogType.Error, maxLines);
    }


    /**
     * 採集 Logcat
     *
     * @param filterTag 設定 Log Tag  (default : All)
     * @param type      設定 LogType
     * @param maxLines  最多讀取幾行Log (max : 999)
     * @return 讀取到的 Log
     */
    public static synchronized String GetLog(String filterTag, LogType type, int maxLines) {
        // A null or empty tag becomes the wildcard, so no filter argument is added unless a level
        // is also chosen.
        if (filterTag == null || filterTag.length() == 0)
            filterTag = "*";
        String logLevel;
        switch (type) {
            case Verbose:
                logLevel = "v";
                break;
            case Debug:
                logLevel = "d";
                break;
            case Info:
                logLevel = "i";
                break;
            case Warn:
                logLevel = "w";
                break;
            case Error:
                logLevel = "e";
                break;
            case Fatal:
                logLevel = "f";
                break;
            // Silent has no case of its own and lands here, so Silent with the wildcard tag adds
            // no filter argument at all.
            default:
                logLevel = "*";
        }

        // Negative counts become 100 and larger ones are cut to 999. Zero stays zero, so the read
        // loop never runs and an empty string is returned.
        if (maxLines < 0)
            maxLines = 100;

        if (maxLines > 999)
            maxLines = 999;

        SBF.setLength(0);
        try {
            ArrayList<String> procList = new ArrayList<String>();
            procList.add("logcat");
            procList.add("-d");
            // With tag "*" and level Error the argument is "*:e". With tag "MyTag" and Silent it
            // is "MyTag:*".
            if (!filterTag.equals("*") || !logLevel.equals("*"))
                procList.add(filterTag + ":" + logLevel);
            String[] shellCommand = new String[procList.size()];
            procList.toArray(shellCommand);
            Process process = Runtime.getRuntime().exec(shellCommand);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            // Reading stops at the count or at the end of the output, whichever comes first. With
            // 3 lines of output and maxLines 100, the result holds 3 lines.
            while (maxLines > 0) {
                line = bufferedReader.readLine();
                if (line == null)
                    break;
                else
                    SBF.append("\n" + line);
                maxLines--;
            }
            bufferedReader.close();
            process.getInputStream().close();
            process.getErrorStream().close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SBF.toString();
    }

    public enum LogType {Verbose, Debug, Info, Warn, Error, Fatal, Silent;}


}
