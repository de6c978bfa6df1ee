/*
 * Stand-in for VasDolly's channel reader (not served by any registry here); only the members this
 * SDK calls. VasDolly writes the channel into the APK's signing block when a channel package is
 * made; builds made here never have one written, so there is no channel to read and getChannel
 * answers null, as the real reader does for a package without a channel.
 */
package com.tencent.vasdolly.helper;

import android.content.Context;

public class ChannelReaderUtil {

    public static String getChannel(Context context) {
        return null;
    }
}
