package com.xxx.sdk.privacy.agreement;

/**
 * 目标页加载进度回调
 */
public interface PageLoadListener {

    /** 页面开始加载 */
    void onPageStarted();

    /** 页面加载完成 */
    void onPageFinished();
}
