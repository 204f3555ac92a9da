// Stand-in for the Pangle ad SDK's dislike reasons of an ad (com.bytedance.sdk.openadsdk).
package com.bytedance.sdk.openadsdk;

import java.util.Arrays;
import java.util.List;

public class DislikeInfo {
    public List<FilterWord> getFilterWords() {
        return Arrays.asList(new FilterWord("Not interested"), new FilterWord("Seen too often"));
    }
}
