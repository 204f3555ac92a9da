// Stand-in for SMSSDK's EventHandler: told on the main thread how a request ended.
package cn.smssdk;

public abstract class EventHandler {
    public abstract void afterEvent(int event, int result, Object data);
}
