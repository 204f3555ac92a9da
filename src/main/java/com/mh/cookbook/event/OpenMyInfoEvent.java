/*
 * Field-less EventBus message that MineFragment posts when a logged-in user taps its header.
 */
package com.mh.cookbook.event;

public class OpenMyInfoEvent {
}
