/*
 * An interface only; the fragment manager is the androidx one, and the container is returned as an
 * int view id.
 */
package com.game.sdk.login;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

/**
 * Host contract for opening a flow fragment: supplies the fragment manager, the Context and the
 * id of the view that holds the fragments.
 */
public interface FragmentContainerHost {

  FragmentManager getSupportFragmentManager();

  Context getHostContext();

  int getContainerId();
}
