/*
 * Static helpers for the host app. They write byte arrays to files under the external storage
 * root, read the app name, version and install time, build a device model label, and dump logcat
 * output to a timestamped text file. Failures are logged and reported as null, an empty string or
 * -1 rather than thrown, except where a caller passes null to a method that dereferences it.
 */
package com.syvoto.time4eid.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AppUtils {

    private static final String TAG = AppUtils.class.getName();

    /**
     * Creates a new file containing the provided bytes and with a specific filename
     *
     * @param pathname: /folder
     */
    public static File createNewFile(byte[] fileBytes, String fileName, String extension, String pathname) {

        // A blank name or extension, or null bytes, stop the call before any directory is created.
        if (T4Utils.isBlank(extension) || T4Utils.isBlank(fileName) || fileBytes == null) {
            Log.e(TAG, "File Creation FAILED: fileName, extension and fileBytes cannot be NULL");
            return null;
        }

        // Access to storage
        String directoryPath = null;
        // Paths resolve under external storage: "/docs" and "docs" both give
        // <storage>/Time4ID_SDK/docs, and null gives <storage>/Time4ID_SDK/.
        if (pathname != null && pathname.startsWith("/")) {
            directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Time4ID_SDK" + pathname;
        } else {
            directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Time4ID_SDK" + "/" + (pathname != null ? pathname : "");
        }
        File file = new File(directoryPath);
        // Missing parent folders are created in one mkdirs call; if that fails, the method returns
        // null and writes nothing.
        if (!file.exists()) {
            boolean ok = file.mkdirs();
            if (!ok) {
                Log.e(TAG, "creation of directory " + file.getAbsolutePath() + " failed!");
                return null;
            }
        }

        // Prepare file to write into
        if (extension.startsWith(".")) {
            file = new File(file, fileName + extension);
        } else {
            // A dot is added only when missing: fileName "a" with extension "pdf" gives a.pdf, and
            // extension ".pdf" takes the branch above and gives the same name.
            file = new File(file, fileName + "." + extension);
        }

        // if file already exists don't write new data
        if (file.exists()) {
            // An existing file is returned untouched, even if its contents differ from fileBytes.
            return file;
        }

        // Write into file
        FileOutputStream fOut = null;
        try {
            // Passing false opens the file for overwrite rather than append, so the written bytes
            // are the whole file.
            fOut = new FileOutputStream(file, false);
            fOut.write(fileBytes);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // On a write error the stream is closed here, because the close at the end of the try
            // block was skipped, and the partly written file is left on disk.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        return file;
    }

    /**
     * Retrieve Application Name
     *
     * @return App name String
     */
    public static String getAppName(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so the
        // label must be loaded through the PackageManager instead.
        int stringId = context.getApplicationInfo().labelRes;
        if (stringId == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(stringId);
    }

    /**
     * Retrieve App Version
     *
     * @return App version String, or empty if any error occours
     */
    public static String getAppVersion(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * Retrieve the installation date of the app
     *
     * @return first install time, or -1 if the package is not found
     */
    public static long getInstallationDate(Context ctx) {

        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            // firstInstallTime is in milliseconds since the Unix epoch, and it stays the same
            // across app updates.
            return pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Retrieve Device's model name, prefixed by the manufacturer when the
     * model name doesn't already start with it
     *
     * @return Device model name String
     */
    public static String getModelName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The prefix test is case-sensitive: manufacturer "Foo" with model "Foo X1" gives "Foo
        // X1", model "X1" gives "Foo X1", and model "foo X1" gives "Foo foo X1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Writes a file containing the phone logs (output of "adb logcat -d
     * filters:logLevel -silent")
     *
     * @param silent only applied when filters are given
     */
    public static void writeLog(String filters, String logLevel, boolean silent) {

        try {

            // With -d, logcat dumps the current buffer and exits, so the read loop below ends
            // instead of blocking.
            String arg = "logcat -d ";
            if (T4Utils.isNotBlank(filters)) {
                // For example, filters "T4" with level "D" and silent true give "logcat -d T4:D
                // *:S", where *:S silences all other tags; with no filters the command is "logcat
                // -d *:D".
                arg = arg + filters + ":" + logLevel;
                if (silent) {
                    arg = arg + " *:S";
                }
            } else {
                arg = arg + "*:" + logLevel;
            }

            // exec with a single string splits the command on whitespace, so a filter containing
            // spaces becomes several arguments.
            Process process = Runtime.getRuntime().exec(arg);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                    log.append("\n");
                }
            } finally {
                // The reader is closed and the process destroyed even when reading fails, before
                // the IOException reaches the outer catch.
                bufferedReader.close();
                process.destroy();
            }

            // Prepare the log directory
            boolean validCard = true;
            String directoryPath = null;
            // Logs go to a "Valid" folder directly under external storage, not to the Time4ID_SDK
            // folder used by createNewFile.
            directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Valid";

            File file = new File(directoryPath);

            if (!file.exists()) {
                // validCard doubles as the success flag for each step, so a failed mkdirs or
                // createNewFile skips the write and logs an error instead.
                validCard = file.mkdirs();
            }

            if (validCard) {
                // The file name carries the current time in milliseconds, so calls made at least
                // one millisecond apart write separate files.
                File f1 = new File(file, "log_" + System.currentTimeMillis() + ".txt");
                if (!f1.exists()) {
                    validCard = f1.createNewFile();
                }
                if (validCard) {
                    OutputStreamWriter outw = null;
                    try {
                        // Append mode is set, but the freshly named file is normally empty, so it
                        // ends up holding just this dump plus a trailing newline.
                        outw = new OutputStreamWriter(new FileOutputStream(f1, true));
                        outw.append(log.toString());
                        outw.append("\n");
                        outw.flush();
                    } finally {
                        if (outw != null) {
                            outw.close();
                        }
                    }
                } else {
                    Log.e(TAG, "Error: File " + f1.getAbsolutePath() + " not created");
                }
            } else {
                Log.e(TAG, "Error: directory" + file.getAbsolutePath() + " not created");
            }

        } catch (IOException e) {
            // Any I/O failure, including from exec, is only logged, so callers cannot tell whether
            // a file was written.
            Log.e(TAG, e.getMessage(), e);
        }

    }
}
