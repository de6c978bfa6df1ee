/*
 * Tracks a payment flow as an int state that starts at 0. tryStart moves it to 1 unless it is 3,
 * markReady sets 2, markDone sets 3, and tryResume turns 3 back into 2.
 */
package com.game.sdk.login;

public class PayStateMachine {
    private int state = 0;

    public int getState() {
        return this.state;
    }

    public boolean isReadyState(boolean condition) {
        return condition && this.state == 2;
    }

    public void reset() {
        this.state = 0;
    }

    public void markReady() {
        this.state = 2;
    }

    public boolean tryStart() {
        if (this.state == 3) {
            return false;
        }
        this.state = 1;
        return true;
    }

    public void markDone() {
        this.state = 3;
    }

    public boolean tryResume() {
        if (this.state != 3) {
            return false;
        }
        this.state = 2;
        return true;
    }
}
