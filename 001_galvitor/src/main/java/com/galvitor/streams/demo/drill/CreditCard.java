package com.galvitor.streams.demo.drill;

import java.util.Random;

/**
 * A credit card of the demo: its number, which is the key of its transactions, and its limit.
 * Each use is one transaction: usually up to a tenth of the limit, up to 10 on a low-expense card,
 * and on a fraudulent card now and then well above the limit.
 */
public class CreditCard {

  private static final Random rand = new Random();

  private final String ccNumber;
  private final int limit;
  private final boolean isFraudulent;
  private final boolean isLowExpense;

  public CreditCard(String ccNumber, int limit, boolean isFraudulent, boolean isLowExpense) {
    this.ccNumber = ccNumber;
    this.limit = limit;
    this.isFraudulent = isFraudulent;
    this.isLowExpense = isLowExpense;
  }

  /** Uses the card once and returns the amount of the transaction, in cents' precision. */
  public float use() {
    float most;
    if (isLowExpense) {
      most = 10;
    } else if (isFraudulent && rand.nextInt(4) == 0) {
      most = 5 * Math.max(limit, 100);
    } else {
      most = Math.max(limit / 10f, 1);
    }
    return Math.round(rand.nextFloat() * most * 100) / 100f;
  }

  public String getKey() {
    return ccNumber;
  }
}
