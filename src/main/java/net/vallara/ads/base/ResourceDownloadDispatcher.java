/*
 * Exposes one shared AcbTaskDispatcher, built with argument 5, through a static getter.
 */
package net.vallara.ads.base;

import net.vallara.ads.common.Task.AcbTaskDispatcher;

public class ResourceDownloadDispatcher extends AcbTaskDispatcher {
    private static final AcbTaskDispatcher dispatcher = new AcbTaskDispatcher(5);

    public static AcbTaskDispatcher getDispatcher() {
        return dispatcher;
    }
}
