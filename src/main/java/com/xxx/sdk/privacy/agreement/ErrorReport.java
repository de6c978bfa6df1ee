/*
 * Immutable summary of one fetch failure: the exception class name, the errno name, the HTTP
 * status with -1 meaning none, and an empty-body flag. ErrorInspector builds it, and
 * ErrorClassifier and the log lines read it.
 */
package com.xxx.sdk.privacy.agreement;

public final class ErrorReport {

    private final String exceptionClassName;
    private final String errnoName;
    private final int statusCode;
    private final boolean emptyBody;

    public ErrorReport(String exceptionClassName, String errnoName, int statusCode, boolean emptyBody) {
        this.exceptionClassName = exceptionClassName;
        this.errnoName = errnoName;
        this.statusCode = statusCode;
        this.emptyBody = emptyBody;
    }

    /** 底层 errno 的名称，e.g. "EPERM"；没有则 null */
    public String getErrnoName() {
        return errnoName;
    }

    /**
     * Builds one log line in which null names and status -1 print as none. Example: a 503 without
     * errno gives category:SERVER class:com.xxx.sdk.privacy.agreement.FetchException errno:none
     * status:503 emptyBody:false.
     */
    public String describe(ErrorClassifier.ErrorCategory category) {
        return "category:" + category
                + " class:" + (exceptionClassName != null ? exceptionClassName : "none")
                + " errno:" + (errnoName != null ? errnoName : "none")
                + " status:" + (statusCode != -1 ? String.valueOf(statusCode) : "none")
                + " emptyBody:" + emptyBody;
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
