/*
 * Field-less EventBus message that MineFragment posts when no Parse user is logged in.
 */
package com.mh.cookbook.event;

public class OpenLoginEvent {
}
