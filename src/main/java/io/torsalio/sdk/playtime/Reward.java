package io.torsalio.sdk.playtime;

import java.math.BigDecimal;

/**
 * A reward delivered by the pending-rewards poll, both amounts rounded to four decimals.
 */
public class Reward {
    public final BigDecimal usd;
    public final BigDecimal reward;

    public Reward(BigDecimal usd, BigDecimal reward) {
        this.usd = usd;
        this.reward = reward;
    }
}
