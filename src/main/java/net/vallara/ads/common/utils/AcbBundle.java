package net.vallara.ads.common.utils;

import java.util.HashMap;

/**
 * Named values that travel with a notification.
 */
public class AcbBundle extends HashMap<String, Object> {
}
