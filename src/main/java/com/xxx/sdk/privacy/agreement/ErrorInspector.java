/*
 * Flattens a Throwable into an ErrorReport. The report holds the concrete class name, the status
 * code and empty-body flag when the Throwable is a FetchException, and the name of the first
 * ErrnoException in the cause chain. The errno lookup goes through the ErrnoNamer interface:
 * inspect uses OsConstants, while inspectWith accepts any namer.
 */
package com.xxx.sdk.privacy.agreement;

import android.system.ErrnoException;
import android.system.OsConstants;

/**
 * 从失败中提取异常类名、errno 名称与状态码，产出 {@link ErrorReport}。
 */
public final class ErrorInspector {

    /**
     * 用 {@link OsConstants#errnoName} 解析 errno 名称。
     */
    private static final ErrnoNamer errnoNamer = new ErrnoNamer() {
        @Override
        public String nameOf(int errno) {
            return OsConstants.errnoName(errno);
        }
    };

    /**
     * 把一次失败压成可分类、可记录的 {@link ErrorReport}。
     *
     * @param throwable 失败时手里的异常；null 表示无异常
     * @return 压缩后的失败描述
     */
    public static ErrorReport inspect(Throwable throwable) {
        return inspectWith(throwable, errnoNamer);
    }

    /** errno 名称由 namer 解析。 */
    static ErrorReport inspectWith(Throwable throwable, ErrnoNamer namer) {
        // A null throwable yields a report with a null class, a null errno, status -1 and
        // emptyBody false.
        String className = throwable == null ? null : throwable.getClass().getName();
        // -1 stays for every exception that is not a FetchException, and ErrorClassifier reads it
        // as no HTTP response.
        int statusCode = -1;
        boolean emptyBody = false;
        boolean isFetchException = throwable instanceof FetchException;
        if (isFetchException) {
            FetchException fetchException = (FetchException) throwable;
            statusCode = fetchException.getStatusCode();
            emptyBody = fetchException.getEmptyBody();
        }
        String errnoName = errnoNameOf(throwable, namer);
        return new ErrorReport(className, errnoName, statusCode, emptyBody);
    }

    /** 沿 cause 链（至多 16 层）找第一个 ErrnoException。 */
    private static String errnoNameOf(Throwable throwable, ErrnoNamer namer) {
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < 16) {
            if (current instanceof ErrnoException) {
                // Only the first match counts. Example: a SocketException whose cause is an
                // ErrnoException for EPIPE reports EPIPE.
                return namer.nameOf(((ErrnoException) current).errno);
            }
            Throwable cause = current.getCause();
            // A Throwable whose cause is itself ends the walk here. The depth cap of 16 bounds
            // longer cycles such as A to B to A.
            if (cause == current) {
                return null;
            }
            current = cause;
            depth++;
        }
        return null;
    }

    /** errno 数值到名称的解析。 */
    interface ErrnoNamer {
        String nameOf(int errno);
    }
}
