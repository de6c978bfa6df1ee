/*
 * Attaches a fragment to a FragmentContainerHost so that activity results and lifecycle callbacks
 * reach a LifecycleDispatcher. injectToHost finds or creates the fragment and adds it under its
 * canonical class name, but only if no fragment with that tag exists. For a BasePayActivity host
 * it also wires in that activity's dispatcher, and each callback forwards to the dispatcher when
 * one is set.
 */
package com.game.sdk.login;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.game.sdk.common.log.Log;

public class DispatchFragment extends Fragment {

    /**
     * Null unless the host was a BasePayActivity, so every callback checks it first.
     */
    private LifecycleDispatcher dispatcher;

    public static void injectToHost(FragmentContainerHost host) {
        Log.d("XSDK", "injectToHost called for " + host.getClass().getName());
        FragmentManager fragmentManager = host.getSupportFragmentManager();
        // The canonical class name serves as the tag for both lookup and add, so a repeated call
        // finds the existing fragment instead of adding a second one.
        DispatchFragment fragment = ActivityViewHelper.findOrCreateFragment(DispatchFragment.class, host, DispatchFragment.class.getCanonicalName());
        if (!fragment.isAdded()) {
            Fragment exist = fragmentManager.findFragmentByTag(fragment.getClass().getCanonicalName());
            if (exist == null){
                try {
                    // The commit runs synchronously even after state is saved, so the fragment is
                    // attached before this method returns. A failure is only logged, and the
                    // dispatcher is still assigned below.
                    fragmentManager.beginTransaction()
                            .add(host.getContainerId(), fragment, fragment.getClass().getCanonicalName())
                            .commitNowAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                } catch (Exception ex) {
                    Log.warnWithCause("XSDK", "injectToHost add fragment failed with exception.", ex);
                }
                Log.d("XSDK", "injectToHost add fragment end.");
            }
        }

        if (host instanceof BasePayActivity) {
            // Assigned on every call, so a fragment that is found again picks up the host's
            // current dispatcher.
            fragment.dispatcher = ((BasePayActivity) host).getLifecycleDispatcher();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (dispatcher != null) {
            Log.d("XSDK", "onActivityResult called in BaseDispatchFragment. size:" + dispatcher.listenerCount());
            // Every result is forwarded unchanged, whatever its request code.
            dispatcher.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dispatcher != null) {
            dispatcher.dispatchDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dispatcher != null) {
            dispatcher.dispatchStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dispatcher != null) {
            dispatcher.dispatchStart();
        }
    }
}
