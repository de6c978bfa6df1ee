/*
 * Handles the account-removal codes a login call can return. The cooling-off code opens a
 * confirmation dialog through the swappable dialogFactory. The other code, and any later answer,
 * is mapped by resolveOutcome for the LoginType into an Outcome that goes to the RevokeCallback.
 * Each flow object serves one login session, and its requesting and finished flags gate the two
 * button callbacks so only one request or decision is in flight. Network results are moved onto
 * the UI runner through post before onRevokeResult touches the dialog or flags, and every entry
 * point first re-checks the session with LoginManager.
 */
package com.game.sdk.login;

import android.app.Activity;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;

import org.json.JSONObject;

/**
 * 注销解除流程：登录接口返回 code 16（冷静期，弹框）/17（注销处理中）时使用。
 * 弹出解除注销确认框，用户选择后请求解除注销并登录，最后把结论通过回调交给调用方收尾。
 *
 * <p>所有结果（接口回调、弹框点击）都带 {@code sessionId} 检查，与当前登录会话不符时直接丢弃。</p>
 */
public final class RevokeLoginFlow {

    /** 登录触发方式：决定拒绝/失败时的结论 */
    public enum LoginType {NORMAL, AUTO, SILENT, SAVED_TOKEN}

    /** 注销相关的接口响应状态，作为 {@link #resolveOutcome} 的输入 */
    enum ResponseState {PENDING, REVOKED, PROCESSING, DECLINED, REVOKE_FAILED}

    /**
     * 流程的结论，调用方据此收尾。
     *
     * <ul>
     *   <li>{@link #SHOW_CONFIRM}——流程自己弹出确认框，调用方无需处理</li>
     *   <li>{@link #LOGIN_SUCCESS}——解除注销成功，直接登录成功</li>
     *   <li>{@link #ROOT}——回到登录页</li>
     *   <li>{@link #ROOT_WITH_TIP}——回到登录页并提示</li>
     *   <li>{@link #ROOT_WITH_TIP_CLEAR_TOKEN}——同上，并清除保存的 token</li>
     *   <li>{@link #FAIL_LOGIN}——登录失败</li>
     *   <li>{@link #FAIL_LOGIN_CLEAR_TOKEN}——同上，并清除保存的 token</li>
     *   <li>{@link #CANCEL_LOGIN}——取消登录</li>
     * </ul>
     */
    public enum Outcome {
        SHOW_CONFIRM, LOGIN_SUCCESS, ROOT, ROOT_WITH_TIP, ROOT_WITH_TIP_CLEAR_TOKEN, FAIL_LOGIN, FAIL_LOGIN_CLEAR_TOKEN, CANCEL_LOGIN,
    }

    /** 按 loginType 把接口响应状态解读成结论。 */
    static Outcome resolveOutcome(LoginType loginType, ResponseState responseState) {
        // SILENT and SAVED_TOKEN share the quiet path for decline and failure, while PROCESSING
        // checks each type on its own. For example, (SAVED_TOKEN, DECLINED) gives CANCEL_LOGIN,
        // (AUTO, PROCESSING) gives ROOT_WITH_TIP_CLEAR_TOKEN and (NORMAL, REVOKE_FAILED) gives
        // ROOT_WITH_TIP.
        boolean silent = (loginType == LoginType.SILENT || loginType == LoginType.SAVED_TOKEN);
        switch (responseState) {
            case PENDING:
                // 冷静期，弹出确认框
                return Outcome.SHOW_CONFIRM;
            case REVOKED:
                // 解除注销成功，直接登录成功
                return Outcome.LOGIN_SUCCESS;
            case PROCESSING:
                if (loginType == LoginType.SAVED_TOKEN) {
                    return Outcome.FAIL_LOGIN_CLEAR_TOKEN;
                }
                if (loginType == LoginType.SILENT) {
                    return Outcome.FAIL_LOGIN;
                }
                return loginType == LoginType.AUTO ? Outcome.ROOT_WITH_TIP_CLEAR_TOKEN : Outcome.ROOT_WITH_TIP;
            case DECLINED:
                return silent ? Outcome.CANCEL_LOGIN : Outcome.ROOT;
            // Failure uses the same silent split as DECLINED, except that the non-silent path
            // returns to the login page with a tip instead of a plain return.
            case REVOKE_FAILED:
            default:
                return silent ? Outcome.FAIL_LOGIN : Outcome.ROOT_WITH_TIP;
        }
    }

    /** 错误码为 2 时返回默认提示文字的资源名，否则返回原文字。 */
    static String pickFailText(int responseCode, String roleSpecificText) {
        // The returned value is a resource name rather than display text. With (2, "x") the caller
        // gets that name, and with (5, "x") it gets "x". Only the onFailure path forwards a real
        // server code, so 2 can only arrive from there.
        return responseCode == 2 ? "R.string.ug_web_load_failed_tip" : roleSpecificText;
    }

    /** 解除注销确认框的抽象 */
    public interface RevokeDialog {
        void setLoading(boolean loading);

        void close();
    }

    /** 把回调切换到 UI 线程执行的执行器 */
    public interface UiRunner {
        void execute(Runnable task);
    }

    /** 通过当前的 {@link UiRunner} 执行任务 */
    public static void post(Runnable r) {
        // sRunner is read on every call, so a runner swapped in later applies to every result
        // posted after the swap.
        sRunner.execute(r);
    }

    /** 调用方：提供页面，并接收流程的结论 */
    public interface RevokeCallback {
        Activity getActivity();

        void onOutcome(RevokeLoginFlow.Outcome outcome, int responseCode, String text, long sessionId);

        void onLoginSuccess(UUser user, long sessionId);
    }

    /** 创建确认框的工厂 */
    interface RevokeDialogFactory {
        RevokeDialog create(Activity activity, long applyTimeMillis, int remainDays, RevokeLoginFlow flow);
    }

    private static final UiRunner DEFAULT_RUNNER = new UiRunner() {
        @Override
        public void execute(Runnable task) {
            ResourceUtils.runOnUiThread(task);
        }
    };

    /**
     * Volatile so that a replacement written on one thread is seen by whichever thread calls post.
     */
    private static volatile UiRunner sRunner = DEFAULT_RUNNER;

    /** 默认工厂：创建并显示 {@link RemovalConfirmDialog}，按钮点击转给流程 */
    static final RevokeDialogFactory defaultDialogFactory = new RevokeDialogFactory() {
        @Override
        public RevokeDialog create(Activity activity, long applyTimeMillis, final int remainDays, final RevokeLoginFlow flow) {
            RemovalConfirmDialog dialog = new RemovalConfirmDialog(activity, applyTimeMillis, remainDays, new RemovalConfirmDialog.ActionListener() {
                @Override
                public void onDecline() {
                    flow.onDeclineClick();
                }

                @Override
                public void onRevoke() {
                    flow.onRevokeClick();
                }
            });
            dialog.show();
            return dialog;
        }
    };

    /**
     * Non-final and package-level so another factory can replace it; showRevokeDialog reads it
     * each time it opens a dialog.
     */
    static RevokeDialogFactory dialogFactory = defaultDialogFactory;

    private final LoginType loginType;
    private final int requestType; // 解除注销请求的类型
    private final String quickName; // 登录成功时写入 user 的快捷登录名
    private final long sessionId;

    /** 流程已给出结论，不再接受点击 */
    private boolean finished;

    /**
     * Ticket from the latest confirmation payload, sent with the revoke request; it stays empty
     * when the payload is null or has no ticket.
     */
    private String ticket = "";

    /**
     * True from the revoke click until its result runs on the UI runner; while it is set, both
     * click handlers return without acting.
     */
    private boolean requesting;
    private final RevokeCallback callback;
    /**
     * Null whenever no confirmation dialog is open; closeDialog nulls it, so a second close does
     * nothing.
     */
    private RevokeDialog dialog;

    /**
     * Private, so flows are created only by handleResponse, one per removal response.
     */
    private RevokeLoginFlow(LoginType loginType, int requestType, String quickName, long sessionId,
                            RevokeCallback callback) {
        this.loginType = loginType;
        this.requestType = requestType;
        this.quickName = quickName;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    /** 关闭当前确认框 */
    private void closeDialog() {
        if (dialog != null) {
            dialog.close();
            dialog = null;
        }
    }

    /**
     * Runs on the UI runner. A result for an ended session is dropped and the flags are left
     * untouched. Otherwise the dialog is closed and finished is set before routing. A
     * still-pending answer reopens the dialog with the new payload, which resets finished to
     * false. REVOKED reaches onLoginSuccess, and every other state goes through dispatchOutcome.
     */
    private void onRevokeResult(ResponseState responseState, UUser user, int responseCode, String message, JSONObject json) {
        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
            Log.w("XSDK", "removal revoke result dropped. the login it belongs to is already over.");
            return;
        }

        closeDialog();
        this.requesting = false;
        this.finished = true;

        Outcome outcome = resolveOutcome(loginType, responseState);

        // 仍处于冷静期时重新弹出确认框
        if (outcome == Outcome.SHOW_CONFIRM) {
            showRevokeDialog(json);
            return;
        }
        // user is non-null here because LOGIN_SUCCESS only comes from REVOKED, and only onSuccess
        // passes REVOKED, together with its result.
        if (outcome == Outcome.LOGIN_SUCCESS) {
            // 把快捷登录名带到登录成功的 user 上
            if (quickName != null) {
                user.setQuickName(quickName);
            }
            callback.onLoginSuccess(user, sessionId);
            return;
        }
        dispatchOutcome(outcome, responseCode, message);
    }

    /** 按结论算出提示文字并交给调用方 */
    private void dispatchOutcome(Outcome outcome, int responseCode, String message) {
        // Only the two tip outcomes go through pickFailText; the others pass the message
        // unchanged, which is null for a decline.
        String text = (outcome == Outcome.ROOT_WITH_TIP || outcome == Outcome.ROOT_WITH_TIP_CLEAR_TOKEN)
                ? pickFailText(responseCode, message) : message;
        callback.onOutcome(outcome, responseCode, text, sessionId);
    }

    /** 是否为注销相关码（16 冷静期 / 17 注销处理中） */
    public static boolean isRevokeCode(int code) {
        return code == 16 || code == 17;
    }

    /**
     * 处理登录接口返回的注销相关码。
     *
     * @return 不是注销相关码时返回 false；否则返回 true，表示已由本流程处理（或已丢弃）
     */
    public static boolean handleResponse(LoginType loginType, int requestType, String quickName,
                                         int responseCode, String message, JSONObject json,
                                         long sessionId, RevokeCallback revokeCallback) {
        // Any code other than 16 or 17 returns false so the caller keeps handling it. From here on
        // the method returns true, even when it drops the response.
        if (!isRevokeCode(responseCode)) {
            return false;
        }
        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
            Log.w("XSDK", "removal response dropped. the login it belongs to is already over. code:" + responseCode);
            return true;
        }
        if (revokeCallback == null) {
            Log.w("XSDK", "removal response dropped. no login surface to handle it. code:" + responseCode);
            return true;
        }

        RevokeLoginFlow flow = new RevokeLoginFlow(loginType, requestType, quickName,
                sessionId, revokeCallback);

        // 16 opens the dialog at once. 17 skips the dialog, resolves PROCESSING for this login
        // type and passes 1 as the code, so pickFailText keeps the server message.
        if (responseCode == 16) {
            flow.showRevokeDialog(json);
        } else {
            Outcome outcome = resolveOutcome(loginType, ResponseState.PROCESSING);
            flow.dispatchOutcome(outcome, 1, message);
        }
        return true;
    }

    /** 解析 ticket/申请时间/剩余天数并弹出确认框 */
    private void showRevokeDialog(JSONObject json) {
        // A null payload gives an empty ticket and zero applyTime and remainDays instead of
        // failing; missing keys get the same defaults from optString, optLong and optInt.
        this.ticket = (json != null) ? json.optString("ticket", "") : "";
        long applyTime = (json != null) ? json.optLong("applyTime", 0) : 0;
        int remainDays = (json != null) ? json.optInt("remainDays", 0) : 0;
        // Clearing both flags reopens the flow to clicks. This matters when onRevokeResult has set
        // finished just before calling here.
        requesting = false;
        finished = false;
        // callback.getActivity() supplies the page for the dialog; the default factory shows it
        // immediately and wires its buttons back to this flow.
        this.dialog = dialogFactory.create(callback.getActivity(), applyTime, remainDays, this);
    }

    /**
     * 用户选择不解除注销。
     */
    public void onDeclineClick() {
        // The session check comes first, so clicks on a dialog left over from an ended login do
        // nothing. finished is set before the dialog closes, so any later click returns at the
        // guard.
        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
            Log.w("XSDK", "removal decline click ignored. the login it belongs to is already over.");
            return;
        }
        if (requesting || finished) {
            return;
        }
        finished = true;
        closeDialog();
        Outcome outcome = resolveOutcome(loginType, ResponseState.DECLINED);
        // Code 0 and a null message are passed. DECLINED only maps to ROOT or CANCEL_LOGIN, so no
        // tip text is built.
        dispatchOutcome(outcome, 0, null);
    }

    /**
     * 用户选择解除注销：请求解除注销并登录，请求期间忽略其它点击。
     */
    public void onRevokeClick() {
        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
            Log.w("XSDK", "removal revoke click ignored. the login it belongs to is already over.");
            return;
        }
        if (requesting || finished) {
            return;
        }
        // requesting stays true until onRevokeResult runs, which blocks repeat revoke or decline
        // clicks while the request is out.
        requesting = true;
        if (dialog != null) {
            dialog.setLoading(true);
        }

        // The ticket saved by showRevokeDialog goes with the request. All three result callbacks
        // hop through post, so onRevokeResult always runs on the UI runner.
        AccountApi.revokeRemovalAndLogin(requestType, DeviceIdUtils.getDeviceId(callback.getActivity()),
                ticket, new ResultCallback<UUser>() {
                    @Override
                    public void onSuccess(final UUser result) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onRevokeResult(ResponseState.REVOKED, result, 0, null, null);
                            }
                        });
                    }

                    @Override
                    public void onFailureWithResponse(final int code, final String msg, final JSONObject json) {
                        // Codes 16 and 17 map to the same states as at login, so a second 16
                        // reopens the dialog with the fresh json. The code itself is replaced by
                        // 1, so pickFailText never sees it.
                        final ResponseState responseState;
                        if (code == 16) {
                            // 仍处于冷静期，回到确认框
                            responseState = ResponseState.PENDING;
                        } else if (code == 17) {
                            responseState = ResponseState.PROCESSING;
                        } else {
                            responseState = ResponseState.REVOKE_FAILED;
                        }
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onRevokeResult(responseState, null, 1, msg, json);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int code, final String msg) {
                        // Unlike onFailureWithResponse, this path keeps the real code, so a code
                        // of 2 here gives the default tip for the two tip outcomes.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onRevokeResult(ResponseState.REVOKE_FAILED, null, code, msg, null);
                            }
                        });
                    }
                });
    }
}
