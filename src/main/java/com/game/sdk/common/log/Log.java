/*
 * Provides a process-wide static logger that sends each message to a list of appenders configured
 * from the app's manifest meta-data. init reads the xlog.* keys, builds the appender list (a local
 * logger and, when enabled, a remote one) and installs a crash handler. Until then, or when
 * xlog.enable is false, the list is empty and every logging call does nothing. The level string
 * filters calls before any appender is reached, and every public method swallows exceptions, so
 * logging never throws into the caller.
 */
package com.game.sdk.common.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.login.LocalLogger;
import com.game.sdk.login.LogInfo;
import com.game.sdk.login.Logger;
import com.game.sdk.login.RemoteLogger;
import com.game.sdk.login.SdkLogger;

import java.util.ArrayList;
import java.util.List;

public class Log {
    /**
     * Created eagerly, and every static method works on its fields, so there is one configuration
     * per process.
     */
    private static Log instance = new Log();

    private boolean initialized = false;
    private boolean xlogEnabled = false;
    /**
     * The threshold is compared case-insensitively. DEBUG lets everything through and INFO drops
     * d. Any other value also drops info, and ERROR additionally drops w and warnWithCause. With
     * WARN, for example, w and e reach the appenders but info does not.
     */
    private String level = "DEBUG";
    private boolean localEnabled = true;
    private boolean remoteEnabled = false;
    private int remoteInterval = 1000;
    private String remoteUrl = "";
    private List<Logger> appenders = new ArrayList<>();

    private Log() {}

	public static boolean isEnabled() {
		return instance.xlogEnabled;
	}

    public static void info(String tag, String msg) {
        try {
        	if(!"DEBUG".equalsIgnoreCase(instance.level) && !"INFO".equalsIgnoreCase(instance.level)) {
        		return;
        	}
            for(Logger logger : instance.appenders) {
                logger.i(tag, msg);
            }
        } catch(Exception e) {}
    }

    public static void d(String tag, String msg) {
        try {
        	if(!"DEBUG".equalsIgnoreCase(instance.level)) {
        		return;
        	}
            for(Logger logger : instance.appenders) {
                logger.d(tag, msg);
            }
        } catch(Exception e) {}
    }
    
    /**
     * Error output has no level check, so it reaches every appender at any configured level.
     */
    public static void e(String tag, String msg) {
        try {
            for(Logger logger : instance.appenders) {
                logger.e(tag, msg);
            }
        } catch(Exception e) {}
    }

    public static void e(String tag, String msg, Throwable e) {
        try {
            for(Logger logger : instance.appenders) {
                logger.error(tag, msg, e);
            }
        } catch(Exception ex) {}
    }

    public static void w(String tag, String msg) {
        try {
        	if("ERROR".equalsIgnoreCase(instance.level)) {
        		return;
        	}
            for(Logger logger : instance.appenders) {
                logger.w(tag, msg);
            }
        } catch(Exception e) {}
    }
    
    public static void warnWithCause(String tag, String msg, Throwable e) {
        try {
        	if("ERROR".equalsIgnoreCase(instance.level)) {
        		return;
        	}
            for(Logger logger : instance.appenders) {
                logger.warn(tag, msg, e);
            }
        } catch(Exception e1) {}
    }
    
    public static void logThrowable(Throwable t) {
        try {
            for(Logger logger : instance.appenders) {
            	logger.error(t);
            }
        } catch(Exception e) {}
    }
    
    /**
     * 刷新所有日志输出器
     */
    public static void flush() {
    	try {
    		if(instance.appenders != null) {
	    		for(Logger logger : instance.appenders) {
	    			logger.flush();
	    		}
    		}
    	} catch(Exception e) {}
    }

    /**
     * Each key overrides its default only when present, so a manifest that sets just xlog.enable
     * keeps the DEBUG level, local output and the 1000 interval. If the lookup fails, the defaults
     * stay in force.
     */
    private void readMetaData(Context context) {
        try {
        	ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if(appInfo != null && appInfo.metaData != null) {
				if(appInfo.metaData.containsKey("xlog.enable")) {
					this.xlogEnabled = appInfo.metaData.getBoolean("xlog.enable");
				}
				if(appInfo.metaData.containsKey("xlog.level")) {
					this.level = appInfo.metaData.getString("xlog.level");
				}
				if(appInfo.metaData.containsKey("xlog.local")) {
					this.localEnabled = appInfo.metaData.getBoolean("xlog.local");
				}
				if(appInfo.metaData.containsKey("xlog.remote")) {
					this.remoteEnabled = appInfo.metaData.getBoolean("xlog.remote");
				}
				if(appInfo.metaData.containsKey("xlog.remote_interval")) {
					this.remoteInterval = appInfo.metaData.getInt("xlog.remote_interval");
				}
				if(appInfo.metaData.containsKey("xlog.remote_url")) {
					this.remoteUrl = appInfo.metaData.getString("xlog.remote_url");
				}
			}
        } catch(Exception e) {
            Log.e(Constants.TAG, "log config parse failed. xlog.* meta-data not read.", e);
        }
    }

    public static void init(Context context) {
        try {
        	if(instance.initialized) {
        		return;
        	}
        	
        	instance.readMetaData(context);
        	instance.appenders.clear();
        	
        	// The appenders are cleared only after the config is read. When logging is disabled,
        	// init returns here without setting initialized, so a later call reads the meta-data
        	// again.
        	if(!instance.xlogEnabled) {
        		return;
        	}
        	
            if(instance.localEnabled) {
                instance.appenders.add(new LocalLogger());
            }
            
            if(instance.remoteEnabled) {
                instance.appenders.add(new SdkLogger(instance.remoteUrl, instance.remoteInterval));
            }
            
            // The handler captured here is called after the logging below, so a crash handler that
            // was already installed still receives the exception.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread thread, final Throwable e) {
                    Log.e(Constants.TAG, "uncaught exception in thread " + thread.getName(), e);
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                        	try {
								if(instance.remoteEnabled) {
									new RemoteLogger().postSingle(instance.remoteUrl, new LogInfo("ERROR", "Crash", "Application Crashed!!!", e));
								}
							} catch(Exception e) {}
                        }
                    })).start();
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, e);
                    }
                }
            });
            
            // Set last, so a failure anywhere above leaves init able to run again; the next run
            // clears any appenders added so far.
            instance.initialized = true;
        } catch(Exception e) {
        	Log.e(Constants.TAG, "log init failed.", e);
        }
    }
}
