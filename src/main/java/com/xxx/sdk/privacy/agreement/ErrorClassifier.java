/*
 * Maps a failure to CONNECTION or SERVER through checks in a fixed order: any HTTP status first,
 * then permission errnos, then specific exception class names, with SERVER as the fallback.
 * ConsentFlow waits for the network on CONNECTION and backs off with growing delays on SERVER. The
 * emptyBody flag is not consulted here.
 */
package com.xxx.sdk.privacy.agreement;

/**
 * 失败分类：联网问题 → 等联网；服务端问题 → 递增间隔自动重试。
 *
 * 依据 HTTP 状态码、errno 名称与异常类名判断；纯逻辑。
 */
public final class ErrorClassifier {

    public enum ErrorCategory {
        CONNECTION,  // 联网问题——等网络恢复
        SERVER,      // 服务端问题——递增间隔自动重试
    }

    public static ErrorCategory classify(ErrorReport r) {
        return classify(r.getExceptionClassName(), r.getErrnoName(), r.getStatusCode());
    }

    public static ErrorCategory classify(String exceptionClassName, String errnoName,
                                         int statusCode) {
        // -1 is ErrorInspector's marker for no HTTP status. So a FetchException with status 503,
        // or with 200 and an empty body, is SERVER.
        if (statusCode != -1) {
            // 有 HTTP 状态码：请求已到服务端。
            return ErrorCategory.SERVER;
        }

        // 权限问题：按联网问题处理。
        if ("EPERM".equals(errnoName) || "EACCES".equals(errnoName)) {
            return ErrorCategory.CONNECTION;
        }

        // 无 DNS/无路由/权限被拒：按联网问题处理。
        if ("java.net.UnknownHostException".equals(exceptionClassName)
                || "java.net.NoRouteToHostException".equals(exceptionClassName)
                || "java.lang.SecurityException".equals(exceptionClassName)) {

            return ErrorCategory.CONNECTION;
        }

        // 连接被拒说明服务端不可用；其余按联网问题。
        if ("java.net.ConnectException".equals(exceptionClassName)) {
            // Example: a ConnectException with errno ECONNREFUSED means the host answered and
            // refused, so it is SERVER. With any other errno, or none, it is CONNECTION.
            return "ECONNREFUSED".equals(errnoName) ? ErrorCategory.SERVER : ErrorCategory.CONNECTION;
        }

        // 连接中断类 errno：联网问题。
        if ("java.net.SocketException".equals(exceptionClassName)
                && isNetworkErrno(errnoName)) {

            // A SocketException with any other errno, or none, falls through to SERVER. So does an
            // unlisted class such as java.net.SocketTimeoutException.
            return ErrorCategory.CONNECTION;
        }

        // 其余一律按服务端问题。
        return ErrorCategory.SERVER;
    }

    /**
     * 网络族 errno；无 errno（null）返回 false。
     */
    private static boolean isNetworkErrno(String errnoName) {
        return "ENETUNREACH".equals(errnoName)
                || "EHOSTUNREACH".equals(errnoName)
                || "ECONNRESET".equals(errnoName)
                || "ECONNABORTED".equals(errnoName)
                || "EPIPE".equals(errnoName);
    }
}
