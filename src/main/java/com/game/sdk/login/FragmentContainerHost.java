/*
 * An interface only; the fragment manager is the androidx one, and the theme is returned as an int
 * resource id.
 */
package com.game.sdk.login;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

/**
 * Host contract for opening a flow fragment: supplies the fragment manager, the Context and the
 * theme to inflate with.
 */
public interface FragmentContainerHost {

  FragmentManager getSupportFragmentManager();

  Context getContext2();

  int getThemeResId();
}
