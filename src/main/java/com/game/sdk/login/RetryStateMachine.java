/*
 * Tracks a page load and its retries as an int state that starts at 0. tryStart moves it to 1
 * unless it is 3, markReady sets 2, markRetrying sets 3, and tryResume turns 3 back into 2.
 */
package com.game.sdk.login;

public class RetryStateMachine {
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

    public void markRetrying() {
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
