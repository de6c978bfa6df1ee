/*
 * Holds the pay-info reply: the coin balance, a discount and the pay methods as PayMethod
 * items; the list stays null when the reply has no methods.
 */
package com.game.sdk.login;

import java.util.List;

public class PayMethodInfo {

  private long coin;

  public long getCoin() {
    return coin;
  }

  private float discount;

  private List<PayMethod> methods;

  public void setDiscount(float discount) {
    this.discount = discount;
  }

  public void setCoin(long coin) {
    this.coin = coin;
  }

  public void setMethods(List<PayMethod> methods) {
    this.methods = methods;
  }

  public float getDiscount() {
    return discount;
  }

  public List<PayMethod> getMethods() {
    return methods;
  }

}
