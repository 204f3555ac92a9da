/*
 * Routes log calls through Android's Log.println and gates every call on isEnabled. Logging is on
 * when an explicit override says so; with no override set, it follows isDebugging. isDebugging
 * decides once per process whether the app is a debug build and caches the answer in static
 * fields. The GoldenEye helpers log at INFO level under fixed tags, and logLargeConfig splits long
 * text into pieces.
 */
package net.vallara.ads.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AcbLog {

    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    /**
     * The single-argument forms log under the fixed tag "DefaultTag".
     */
    public static void v(String message) {
        log(Log.VERBOSE, "DefaultTag", message);
    }

    public static void d(String message) {
        log(Log.DEBUG, "DefaultTag", message);
    }

    public static void i(String message) {
        log(Log.INFO, "DefaultTag", message);
    }

    public static void w(String message) {
        log(Log.WARN, "DefaultTag", message);
    }

    public static void e(String message) {
        log(Log.ERROR, "DefaultTag", message);
    }

    private enum LogEnforceState {
        NOT_SET,
        ENABLED,
        DISABLED
    }

    /**
     * hasInit marks that isDebug holds a settled answer; both stay false until isDebugging
     * succeeds or setGEDebugging runs.
     */
    private static boolean hasInit;
    private static boolean isDebug;
    private static LogEnforceState enforceState = LogEnforceState.NOT_SET;

    public static boolean isEnabled() {
        if (enforceState == LogEnforceState.NOT_SET) {
            return isDebugging();
        } else {
            return enforceState == LogEnforceState.ENABLED;
        }
    }

    /**
     * Ignored unless isDebugging is true, so an override can only be installed in debug builds;
     * once set, it takes precedence in isEnabled.
     */
    public static void setEnabled(boolean enabled) {
        if (isDebugging()) {
            enforceState = enabled ? LogEnforceState.ENABLED : LogEnforceState.DISABLED;
        }
    }

    private static void log(int type, String tag, String message) {
        if (!isEnabled()) {
            return;
        }
        Log.println(type, tag, message);
    }

    public static void logGEAd(String message) {
        AcbLog.i("GoldenEyeAd", message);
    }

    public static void logGEConfig(String message) {
        AcbLog.i("GoldenEyeConfig", message);
    }

    public static void logGEAdChance(String message) {
        AcbLog.i("GoldenEyeAdChance", message);
    }

    /**
     * The title follows the normal isEnabled gate, but the body is written only in debug builds.
     * The body goes out in 4000-character pieces: 9000 characters log as 0–3999, 4000–7999 and
     * 8000–8999, then an end marker.
     */
    public static void logLargeConfig(String title, String message) {
        logGEConfig(title);
        if (message == null || !isDebugging()) {
            return;
        }
        // log in chunks of 4000 characters
        for (int i = 0; i < message.length(); i += 4000) {
            if (message.length() <= i + 4000) {
                logGEConfig(message.substring(i));
            } else {
                logGEConfig(message.substring(i, i + 4000));
            }
        }
        logGEConfig("log config end");
    }

    public static void logGEWarning(String message) {
        AcbLog.i("GoldenEyeWarning", message);
    }

    /**
     * Forces debug mode and marks it settled, so isDebugging skips the signature check from then
     * on.
     */
    public static void setGEDebugging() {
        isDebug = true;
        hasInit = true;
    }

    /**
     * Treats the build as debug when the first signing certificate's issuer contains "Android
     * Debug" or versionName ends with "develop". A missing context or any exception leaves hasInit
     * false, so the check repeats on the next call.
     */
    public static boolean isDebugging() {
        if (hasInit) {
            return isDebug;
        }

        Context context = AcbApplicationHelper.getContext();

        if (context == null) {
            return false;
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] signature = info.signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(signature);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(input);
            boolean develop = !TextUtils.isEmpty(info.versionName) && info.versionName.endsWith("develop");
            isDebug = cert.getIssuerDN().toString().contains("Android Debug") || develop;
            hasInit = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDebug;
    }
}
