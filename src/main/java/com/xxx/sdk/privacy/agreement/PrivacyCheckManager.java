/*
 * Process-wide singleton that runs on launches where a consent record exists. It fetches both
 * agreement hashes on a worker thread, retries failures with growing delays until
 * PrivacyDialogPolicy says stop, and compares the result with the stored record. On a difference
 * it keeps the new hashes pending and shows the consent dialog on the first resumed Activity other
 * than GamePrivacyActivity, found through lifecycle callbacks on the Application. State changes
 * happen on the main thread through the main-looper handler and those callbacks. Accepting the
 * dialog overwrites the stored record.
 */
package com.xxx.sdk.privacy.agreement;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.StoreUtils;
import com.xxx.sdk.GamePrivacyActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 已有同意记录时的协议变更检测。
 *
 * 游戏启动后在后台比对协议 hash；变了就在下一个可见 Activity resume 时重新弹同意框。
 */
public final class PrivacyCheckManager implements Application.ActivityLifecycleCallbacks {

    private static final PrivacyCheckManager INSTANCE = new PrivacyCheckManager();

    /**
     * Worker results and retry timers are posted here so state only changes on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The application context is kept so the stored record can be read and written without holding
     * an Activity.
     */
    private Context appContext;
    private String userAgreementUrl = "";
    private String privacyAgreementUrl = "";

    /** 同意框的屏幕方向。 */
    private String orientation = "";

    /**
     * Callbacks are registered once in the process; this class never unregisters them.
     */
    private boolean lifecycleRegistered = false;

    /** 检查进行中：到弹框显示或本次放弃前为 true。 */
    private boolean checking = false;

    /**
     * Counts failed fetches in the current check. Every accepted startCheck resets it, and it
     * serves as the index into getRetryDelay.
     */
    private int retryCount = 0;

    /** 变更后待同意的 hash。 */
    private Map<String, String> pendingAgreements;

    /**
     * The most recently resumed Activity, set to null after it pauses or is destroyed;
     * GamePrivacyActivity is never stored.
     */
    private Activity foregroundActivity;

    /**
     * Non-null while a dialog is shown on dialogActivity. It blocks a second dialog, and
     * onActivityDestroyed clears it so the prompt can reappear elsewhere.
     */
    private PrivacyDialog consentDialog;

    private Activity dialogActivity;

    private PrivacyCheckManager() {
    }

    public static PrivacyCheckManager getInstance() {
        return INSTANCE;
    }

    /**
     * 开始后台检查协议是否变更；已有待同意的弹框或检查进行中时忽略。
     *
     * @param orientation 同意框的屏幕方向
     */
    public void startCheck(final Application app, String userAgreementUrl, String privacyAgreementUrl,
                            String orientation) {
        if (app == null) {
            Log.e("XSDK", "agreement check skipped. application is null.");
            return;
        }

        // While a detected change awaits acceptance, later calls in this process start no new
        // check and the same pending hashes are shown.
        if (pendingAgreements != null) {
            Log.d("XSDK", "a consent prompt is still pending. just ignore.");
            return;
        }

        if (checking) {
            Log.d("XSDK", "agreement check is already running. just ignore.");
            return;
        }

        // Each accepted call replaces these fields, so retries and the dialog use the URLs and
        // orientation from the latest call.
        this.appContext = app.getApplicationContext();
        this.userAgreementUrl = userAgreementUrl;
        this.privacyAgreementUrl = privacyAgreementUrl;
        this.orientation = orientation;
        if (!lifecycleRegistered) {
            app.registerActivityLifecycleCallbacks(this);
            lifecycleRegistered = true;
        }

        // checking blocks overlapping calls until the check shows a dialog, finds no change, or
        // gives up.
        checking = true;
        retryCount = 0;
        fetchAgreementsAsync();
    }

    private void fetchAgreementsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Keyed by URL in user-then-privacy order. A user fetch failure skips the privacy
                // fetch and goes to retry.
                final Map<String, String> current = new LinkedHashMap<>();
                try {
                    current.put(userAgreementUrl,
                            AgreementHelper.fetchAgreementHash(userAgreementUrl));
                    current.put(privacyAgreementUrl,
                            AgreementHelper.fetchAgreementHash(privacyAgreementUrl));
                } catch (Exception e) {
                    // 失败原因在后台线程就定格成字符串
                    ErrorReport report = ErrorInspector.inspect(e);
                    // The category only labels the log line; every failure takes the same retry
                    // path whatever its category.
                    final String reason = report.describe(ErrorClassifier.classify(report));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            retryAfterFailure(reason);
                        }
                    });
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAgreementsFetched(current);
                    }
                });
            }
        }, "xsdk-privacy-check").start();
    }

    /** 拉取失败：按递增间隔重试，超出次数则本次放弃。 */
    private void retryAfterFailure(String reason) {
        // isBelowThreshold decides whether attempt number retryCount may retry. Once it says no,
        // checking is cleared and this launch ends with no dialog.
        if (!PrivacyDialogPolicy.isBelowThreshold(retryCount)) {
            Log.w("XSDK", "agreement check gave up for this launch. will check again next launch. reason:"
                    + reason);
            checking = false;
            return;
        }

        // The delay uses the count before incrementing: the first failure uses getRetryDelay(0),
        // the second getRetryDelay(1).
        int delaySeconds = PrivacyDialogPolicy.getRetryDelay(retryCount);
        retryCount++;
        Log.w("XSDK", "agreement check failed. retry in " + delaySeconds + "s. reason:"
                + reason);
        // The timer is not tied to any Activity, so it fires even after the launching page has
        // finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchAgreementsAsync();
            }
        }, delaySeconds * 1000L);
    }

    private void onAgreementsFetched(Map<String, String> current) {
        // The record is read at compare time, not at startCheck.
        String record = StoreUtils.getString(appContext, AgreementHelper.KEY_CONSENT);
        boolean hasRecord = !TextUtils.isEmpty(record);
        // The record counts as current only when needsConsent returns false, that is when the
        // record exists and its hashes match; otherwise the new hashes become pending.
        if (!PrivacyDialogPolicy.needsConsent(hasRecord,
                AgreementHelper.consentMatches(record, current))) {
            Log.d("XSDK", "agreements unchanged. no sdk ui at all.");

            checking = false;
            return;
        }

        Log.w("XSDK", "agreements changed. prompt for consent again. hasRecord:" + hasRecord);

        pendingAgreements = current;
        showConsentIfPossible();
    }

    private void showConsentIfPossible() {
        // This runs after a fetch result and on every resume. The pending check makes resumes
        // without a change do nothing, and the dialog check prevents stacking a second prompt.
        if (pendingAgreements == null || consentDialog != null) {
            return;
        }
        Activity activity = foregroundActivity;
        // A finishing or destroyed Activity cannot host the dialog, so the prompt stays pending
        // for the next resume.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            // 等下一个 Activity resume 时再弹。
            Log.w("XSDK", "no foreground activity. consent prompt deferred until one resumes.");
            return;
        }

        // The snapshot is captured now, so the written record holds exactly the hashes that
        // triggered this dialog.
        final Map<String, String> snapshot = pendingAgreements;
        dialogActivity = activity;
        consentDialog = PrivacyDialog.show(activity, userAgreementUrl, privacyAgreementUrl, orientation,
                new ConsentDialogListener() {
                    @Override
                    public void onConsentAccepted(PrivacyDialog dialog) {
                        // Overwrites the record with the new hashes, so the next check's
                        // consentMatches passes for these agreements.
                        StoreUtils.putString(appContext, AgreementHelper.KEY_CONSENT,
                                AgreementHelper.buildConsentRecord(snapshot));

                        Log.d("XSDK", "consent updated with new agreement hashes.");

                        // Clearing the pending hashes and the dialog lets a later startCheck run
                        // again.
                        pendingAgreements = null;
                        consentDialog = null;
                        dialogActivity = null;

                        dialog.dismiss();
                    }
                });

        // 弹框已显示，本次检查结束。
        checking = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The launcher page is skipped, so the prompt waits for the game's own Activity.
        if (activity instanceof GamePrivacyActivity) {
            return;
        }
        foregroundActivity = activity;
        showConsentIfPossible();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The field is cleared only when the pausing Activity is the stored one, so a late pause
        // of an earlier Activity does not drop the current foreground.
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
        if (dialogActivity == activity) {
            // 弹框所在的 Activity 已销毁：放下引用，等下一个可见 Activity 再弹
            consentDialog = null;
            dialogActivity = null;
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
