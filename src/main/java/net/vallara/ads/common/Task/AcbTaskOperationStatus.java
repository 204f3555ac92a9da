/*
 * The states a task can be in, as listed.
 */
package net.vallara.ads.common.Task;

public enum AcbTaskOperationStatus {
    INIT, RUNNING, SUCCESS, FAILED, CANCELED
}
