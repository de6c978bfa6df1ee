/*
 * Gates the game launch on stored privacy consent. onCreate reads the server URL and app id from
 * GlobalConfig, builds the two agreement URLs, and lets PrivacyDialogPolicy pick a mode from
 * whether a consent record exists. With a record, the game activity starts at once; otherwise a
 * consent dialog is shown while a ConsentFlow fetches the agreement hashes. The flow acts through
 * FlowCallbacks: fetches run on a worker thread and report back through mainHandler, so
 * ConsentFlow is only called on the main thread. Consent is written only after both hashes arrive,
 * and onDestroy aborts the flow so late results do nothing.
 */
package com.xxx.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.network.INetworkEventListener;
import com.game.sdk.common.network.NetworkObserver;
import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.data.UParams;
import com.game.sdk.ui.utils.HostSystemBars;
import com.xxx.sdk.privacy.agreement.AgreementHelper;
import com.xxx.sdk.privacy.agreement.ConsentDialogListener;
import com.xxx.sdk.privacy.agreement.ConsentFlow;
import com.xxx.sdk.privacy.agreement.ErrorClassifier;
import com.xxx.sdk.privacy.agreement.ErrorInspector;
import com.xxx.sdk.privacy.agreement.ErrorReport;
import com.xxx.sdk.privacy.agreement.PrivacyCheckManager;
import com.xxx.sdk.privacy.agreement.PrivacyDialog;
import com.xxx.sdk.privacy.agreement.PrivacyDialogPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 启动页：已有同意记录则直接启动游戏，并在后台检查协议是否变更；没有记录则先弹同意框。
 *
 * 不是任务栈根时直接结束。
 */
public class GamePrivacyActivity extends Activity implements INetworkEventListener {

    private PrivacyDialog consentDialog;
    private String gameActivityClass = "";
    private String userAgreementUrl = "";
    private String privacyAgreementUrl = "";
    private String orientation = "portrait";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The flow holds all the state of the consent steps. Its callbacks reach back into this
     * activity's dialog, handler and network subscription.
     */
    private final ConsentFlow flow = new ConsentFlow(new FlowCallbacks());

    private final class FlowCallbacks implements ConsentFlow.FlowListener {
        @Override
        public void onFetchRequested() {
            fetchAgreementsInBackground();
        }

        @Override
        public void scheduleRetry(final int requestToken, int delaySeconds) {
            Log.d("XSDK", "agreement fetch retry in " + delaySeconds + "s.");

            // The retry is posted to the main handler so it runs on the same thread as every other
            // flow call. The token lets ConsentFlow drop retries that a newer fetch has made
            // stale. Example: delaySeconds 10 becomes 10000 ms, and the 1000L keeps the product a
            // long.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flow.retryIfCurrent(requestToken);
                }
            }, delaySeconds * 1000L);
        }

        @Override
        public void onWaitStateChanged(ConsentFlow.RetryReason reason) {
            // The dialog is only created on the no-record path, so wait-state updates that arrive
            // without it are dropped.
            if (consentDialog == null) {
                return;
            }

            if (reason == ConsentFlow.RetryReason.WAIT_NETWORK) {
                consentDialog.showWaitNetworkStatus();
            } else {
                consentDialog.showCheckRetryStatus();
            }
        }

        @Override
        public void onAgreementsReady(Map<String, String> hashes) {
            recordConsent(hashes);
        }

        @Override
        public void stopNetworkWatch() {
            NetworkObserver.unsubscribe(GamePrivacyActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HostSystemBars.keepScreenOn(getWindow());
        HostSystemBars.layoutInShortEdgeCutout(getWindow());
        HostSystemBars.follow(getWindow(), null);

        // A second instance launched into an existing task ends here, before reading any config or
        // touching consent state.
        if (!isTaskRoot()) {
            Log.d("XSDK", "the start activity is not task root. just finished.");
            finish();
            return;
        }

        if (GlobalConfig.getInstance().isOrientationLandscape()) {
            orientation = "landscape";
        }

        UParams uParams = GlobalConfig.getInstance().getLocalConfigs();
        String server = GlobalConfig.getInstance().getServerUrl();
        String appId = uParams == null ? "" : uParams.getString("ug.app.id");
        gameActivityClass = uParams == null ? "" : uParams.getString("ug.game.activity");
        if (TextUtils.isEmpty(gameActivityClass)) {
            Log.e("XSDK", "ug.game.activity 在 ug_dev.properties 中未配置");
        }

        userAgreementUrl = AgreementHelper.buildAgreementUrl(
                server, appId, AgreementHelper.TYPE_USER);
        privacyAgreementUrl = AgreementHelper.buildAgreementUrl(
                server, appId, AgreementHelper.TYPE_PRIVACY);
        if (PrivacyDialogPolicy.anyEmpty(userAgreementUrl, privacyAgreementUrl)) {
            // buildAgreementUrl returns an empty string only when the server or app id is empty,
            // so the names of the missing keys are derived from those two values. Example: server
            // set and app id empty logs only ug.app.id.
            String missing = TextUtils.isEmpty(server)
                    ? (TextUtils.isEmpty(appId)
                    ? "ug.server.url、ug.app.id"
                    : "ug.server.url")
                    : "ug.app.id";

            Log.e("XSDK", "ug_dev.properties 未配置 " + missing
                    + "，协议地址推不出来，隐私门不重试");
        }

        // An empty or absent stored record counts as no consent. This also covers a record that
        // buildConsentRecord failed to serialise.
        String existingRecord = StoreUtils.getString(this, AgreementHelper.KEY_CONSENT);
        boolean hasRecord = !TextUtils.isEmpty(existingRecord);
        PrivacyDialogPolicy.DialogMode mode = PrivacyDialogPolicy.resolveMode(
                hasRecord, userAgreementUrl, privacyAgreementUrl);
        if (mode == PrivacyDialogPolicy.DialogMode.START_ENGINE_AND_CHECK_ASYNC) {
            // With a record but no usable URLs the game still starts; only the background change
            // check is skipped for this launch.
            if (PrivacyDialogPolicy.anyEmpty(userAgreementUrl, privacyAgreementUrl)) {
                Log.d("XSDK",
                        "privacy consent recorded but config error. start engine now, no agreement check this launch.");
            } else {
                Log.d("XSDK",
                        "privacy consent recorded. start engine now and check agreements in background.");
                PrivacyCheckManager.getInstance().startCheck(getApplication(),
                        userAgreementUrl, privacyAgreementUrl, orientation);
            }

            startGameActivity();
            // This runs after startGameActivity has already finished this activity, so neither
            // switch animates.
            overridePendingTransition(0, 0);
            return;
        } else if (mode == PrivacyDialogPolicy.DialogMode.CONFIGURATION_ERROR) {
            // The config-error path neither starts the game nor finishes this activity.
            PrivacyDialog.showConfigError(this, orientation);
            return;
        }

        Log.d("XSDK", "no privacy consent record. show consent dialog before engine.");
        showConsentUi();
    }

    private void showConsentUi() {
        consentDialog = PrivacyDialog.show(this, userAgreementUrl, privacyAgreementUrl, orientation,
                new ConsentDialogListener() {
                    @Override
                    public void onConsentAccepted(PrivacyDialog dialog) {
                        flow.proceedAfterConsent();
                    }
                });
        // Subscribing before startPrefetch means a network event during the first fetch sets the
        // flow's recheck flag instead of being missed.
        NetworkObserver.subscribe(this, this);
        flow.startPrefetch();
    }

    private void fetchAgreementsInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The LinkedHashMap is keyed by URL in user-then-privacy order. The user fetch
                // runs first, and a failure there skips the privacy fetch.
                final Map<String, String> hashes = new LinkedHashMap<>();
                try {
                    hashes.put(userAgreementUrl,
                            AgreementHelper.fetchAgreementHash(userAgreementUrl));
                    hashes.put(privacyAgreementUrl,
                            AgreementHelper.fetchAgreementHash(privacyAgreementUrl));
                } catch (Exception e) {
                    // The exception is reduced to an ErrorReport on the worker thread;
                    // classification and the flow update happen on the main thread.
                    final ErrorReport report = ErrorInspector.inspect(e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ErrorClassifier.ErrorCategory category = ErrorClassifier.classify(report);
                            Log.w("XSDK", "agreement fetch failed. " + report.describe(category));
                            flow.onFetchFailed(category);
                        }
                    });

                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This can still run after onDestroy, since removeCallbacksAndMessages
                        // only clears messages already queued. abort has set the flow to DONE by
                        // then, so the result is ignored.
                        flow.onFetchSucceeded(hashes);
                    }
                });
            }
        }, "xsdk-privacy-first-run").start();
    }

    private void recordConsent(Map<String, String> hashes) {
        // This is only reached from the flow's completion, after both hashes exist. The stored
        // JSON is what PrivacyCheckManager compares against on later launches.
        StoreUtils.putString(this, AgreementHelper.KEY_CONSENT,
                AgreementHelper.buildConsentRecord(hashes));
        Log.d("XSDK", "privacy consent recorded with fresh agreement hashes.");

        // Network events are no longer needed once consent is stored. The dialog is dismissed
        // before the game starts and this activity finishes.
        NetworkObserver.unsubscribe(this);
        if (consentDialog != null) {
            consentDialog.dismiss();
        }
        startGameActivity();
    }

    @Override
    public void onNetworkBecameAvailable() {
        // Both network recovery and the app returning to the foreground are treated as a chance to
        // refetch at once.
        flow.onNetworkAvailable();
    }

    @Override
    public void onAppBecameActive() {
        flow.onNetworkAvailable();
    }

    /**
     * 跳转游戏 Activity。类名解析失败只留日志，本页照常结束。
     */
    private void startGameActivity() {
        try {
            Class<?> clazz = Class.forName(gameActivityClass);
            startActivity(new Intent(this, clazz));
        } catch (Exception e) {
            Log.e("XSDK", "startNextActivity failed. game activity:"
                    + gameActivityClass, e);
        } finally {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // abort bumps the flow's request sequence and sets DONE, so pending retries and in-flight
        // fetch results become no-ops. Clearing the handler then also drops retries already
        // queued.
        flow.abort();
        NetworkObserver.unsubscribe(this);
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
