package com.game.sdk.service;

/**
 * callback of host exit
 */
public interface IExitHandler {
    /**
     * invoked when the game is about to exit
     *
     * @return whether the host handles the exit event itself
     */
    boolean onExitGame();
}
