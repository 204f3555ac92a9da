/*
 * Receives a task's final outcome: success, failure with an error, or cancellation.
 */
package net.vallara.ads.common.Task;

import net.vallara.ads.common.utils.AcbError;

public interface AcbTaskOperationListener {
    void onSuccess(AcbTask task);

    void onFail(AcbTask task, AcbError error);

    void onCancel(AcbTask task);
}
