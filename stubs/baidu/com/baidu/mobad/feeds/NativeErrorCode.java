// Stand-in for the Baidu ad SDK (com.baidu.mobad.feeds): why a feed ad request failed.
package com.baidu.mobad.feeds;

public enum NativeErrorCode {
    INVALID_PLACEMENT_ID
}
