/*
 * Environment helpers: the current process name (resolved once, then cached), the local path of a
 * file: URL, running code from optional modules, and reading system properties through the getprop
 * command. tryRun remembers a module tag whose classes or fields fail to link and skips that tag
 * from then on.
 */
package net.vallara.ads.common.utils;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class Utils {

    /**
     * (未进行集成的模块)"module tag" 的集合
     */
    private static Set<String> sNotIntegratedTags = new HashSet<String>();
    private static String FILE_PROTOCOL = "file";

    /**
     * The cached name, where empty means unresolved. If every source fails, getProcessName retries
     * all of them on the next call.
     */
    private static String sProcessName = "";

    public static boolean isMainProcess(Context context) {
        // An unresolved (null) process name makes equals return false.
        return context.getPackageName().equals(getProcessName());
    }

    /**
     * Sources are tried in order: Application.getProcessName on API 28 and above, then
     * ActivityThread.currentProcessName via reflection, then /proc/<pid>/cmdline. The first
     * non-empty result is cached.
     */
    public static String getProcessName() {
        if (!TextUtils.isEmpty(sProcessName)) {
            return sProcessName;
        }
        if (!TextUtils.isEmpty(sProcessName = getCurrentProcessNameByApplication())) {
            return sProcessName;
        }
        if (!TextUtils.isEmpty(sProcessName = getCurrentProcessNameByActivityThread())) {
            return sProcessName;
        }
        sProcessName = getCurrentProcessNameByCmdLine();
        return sProcessName;
    }

    private static String getCurrentProcessNameByCmdLine() {
        String processName = null;
        try {
            File cmdlineFile = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader cmdlineReader = new BufferedReader(new FileReader(cmdlineFile));
            // trim also strips the trailing NUL terminator in cmdline, because String.trim removes
            // characters up to U+0020. Any failure, such as a missing file, returns null.
            processName = cmdlineReader.readLine().trim();
            cmdlineReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return processName;
    }

    public static String getCurrentProcessNameByActivityThread() {
        String processName = null;
        try {
            // Catching Throwable means any reflection failure yields null, so the next source is
            // tried.
            Class<?> threadClazz = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader());
            Method method = threadClazz.getDeclaredMethod("currentProcessName", new Class[0]);
            method.setAccessible(true);
            Object result = method.invoke(null);
            if (result instanceof String) {
                processName = (String) result;
            }
        } catch (Throwable e) {
            //ignore
        }
        return processName;
    }

    public static String getCurrentProcessNameByApplication() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }


    public static String getLocalPath(String urlString) {
        String localPath = null;
        try {
            URL url = new URL(urlString);
            String protocol = url.getProtocol();
            if (FILE_PROTOCOL.equalsIgnoreCase(protocol)) {
                localPath = url.getFile();
            }
        } catch (Exception e) {
            // not url
            e.printStackTrace();
        }
        return localPath;
    }

    /**
     * For example, if a runnable tagged "x" throws NoClassDefFoundError, every later tryRun with
     * "x" returns immediately. Other throwables are swallowed without marking the tag.
     */
    public static void tryRun(Runnable runnable, String moduleTag) {
        if (sNotIntegratedTags.contains(moduleTag))
            return;

        try {
            runnable.run();
        } catch (NoClassDefFoundError e) {
            sNotIntegratedTags.add(moduleTag);
        } catch (NoSuchFieldError e) {
            sNotIntegratedTags.add(moduleTag);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs "getprop <key>" and returns the first non-empty output line. It falls back to
     * defaultValue when there is no such line or an exception occurs.
     */
    public static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Process exec = Runtime.getRuntime().exec("getprop " + key);
            BufferedReader reader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (!line.isEmpty()) {
                    value = line;
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
