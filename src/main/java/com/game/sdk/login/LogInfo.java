/*
 * One log record: level, tag, message, optional throwable and creation time. The argument
 * constructors stamp the time at construction, and toJson turns the record into a JSON string with
 * the stack trace rendered as text.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONObject;

public class LogInfo {
    // 日志级别
    private String level;
    // 日志标签
    private String tag;
    // 日志信息
    private String msg;
    // 日志发生时间
    private Date time;
    // 异常信息
    private Throwable throwable;

    public LogInfo() {
    }

    public LogInfo(String level, String tag, String msg) {
        this.level = level;
        this.tag = tag;
        this.msg = msg;
        this.throwable = null;
        this.time = new Date();
    }

    public LogInfo(String level, String tag, String msg, Throwable e) {
        this.level = level;
        this.tag = tag;
        this.msg = msg;
        this.throwable = e;
        this.time = new Date();
    }

    /**
     * printStackTrace writes the whole trace, including causes, into the StringWriter, whose
     * buffer is read before the writer is closed.
     */
    private String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        String str = sw.toString();
        pw.close();
        return str;
    }

    public String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("level", level);
            obj.put("tag", tag);
            obj.put("msg", msg);
            // An absent throwable becomes an empty stack string rather than a missing key.
            obj.put("stack", this.throwable == null ? "" : stackTraceToString(this.throwable));
            obj.put("time", this.time);
            return obj.toString();
        } catch (Exception e) {
            Log.e("XSDK", "LogInfo.toJSON failed. log not serialized.", e);
        }
        return "";
    }

}
