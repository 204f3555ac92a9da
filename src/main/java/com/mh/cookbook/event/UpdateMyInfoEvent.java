/*
 * Field-less EventBus message that LoginFragment posts after each login attempt, and on which
 * MineFragment redraws its header.
 */
package com.mh.cookbook.event;

public class UpdateMyInfoEvent {
}
