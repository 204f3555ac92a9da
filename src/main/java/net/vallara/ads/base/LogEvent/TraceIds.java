/*
 * Holds five public static string fields shared across the program, each null until a caller
 * assigns it.
 */
package net.vallara.ads.base.LogEvent;

public class TraceIds {
    public static String geFetchRemoteConfigAsyncId;
    public static String geFirstLocalConfigId;
    public static String geFirstRemoteConfigId;
    public static String geFirstRequestId;
    public static String geDecodeConfigId;
}
