/*
 * A single-method listener whose onDone takes no arguments and returns nothing.
 */
package com.game.sdk.login;

public interface Callback {
    void onDone();
}
