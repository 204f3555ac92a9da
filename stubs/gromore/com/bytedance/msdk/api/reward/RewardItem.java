// Stand-in for the GroMore mediation SDK's reward (com.bytedance.msdk.api.reward): the adapters read nothing from it.
package com.bytedance.msdk.api.reward;

public class RewardItem {
}
