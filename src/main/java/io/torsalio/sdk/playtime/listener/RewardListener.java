/*
 * One-method callback that receives a single Reward per call.
 */
package io.torsalio.sdk.playtime.listener;

import io.torsalio.sdk.playtime.Reward;

public interface RewardListener {
    void onRewardReceive(Reward reward);
}
