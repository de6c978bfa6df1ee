/*
 * Callbacks for an Activity's start, stop, destroy and result events.
 */
package com.game.sdk.login;

import android.content.Intent;

public interface ActivityListener {

    void onStart();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
