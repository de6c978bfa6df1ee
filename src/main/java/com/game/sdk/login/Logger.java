/*
 * Contract for leveled logging: a flush hook, warn and error entries that carry a throwable, and
 * short tag-and-message entries.
 */
package com.game.sdk.login;

/**
 * 日志接口
 */
public interface Logger {

    void flush();

    void warn(String tag,String message, Throwable tr);

    void error(Throwable tr);

    void error(String tag, String message, Throwable tr);

    void d(String tag, String message);

    void e(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);
}
