package com.game.sdk.login;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.game.sdk.app.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

public final class AgreementLinkHelper {
    /**
     * Order matters here: the first bracketed title becomes "minor_prevent" and the second
     * "minor_strict". The array length also caps how many links are made.
     */
    private static final String[] agreementTypes = {"minor_prevent", "minor_strict"};

    public static final class LinkRange {
        public final int start;
        public final int end;
        public final String type;

        LinkRange(int start, int end, String type) {
            this.start = start;
            this.end = end;
            this.type = type;
        }
    }

    /**
     * A negative fromIndex is treated as 0, and -1 means the character was not found.
     */
    private static int indexOfChar(CharSequence text, char target, int fromIndex) {
        for (int i = Math.max(fromIndex, 0); i < text.length(); i++) {
            if (text.charAt(i) == target) {
                return i;
            }
        }
        return -1;
    }

    public static CharSequence linkify(Context context, CharSequence charSequence) {
        return buildLinks(context, charSequence, false);
    }

    /**
     * With no ranges, the input comes back unchanged, so callers may get a plain CharSequence
     * rather than a spannable one.
     */
    private static CharSequence buildLinks(final Context context, final CharSequence charSequence, final boolean fromTextView) {
        List<LinkRange> linkRanges = findLinkRanges(charSequence);
        if (linkRanges.isEmpty()) {
            return charSequence;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(charSequence);
        for (LinkRange range : linkRanges) {
            final String type = range.type;
            final String title = charSequence.subSequence(range.start, range.end).toString();
            spannableStringBuilder.setSpan(new ClickableLinkSpan(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is built at click time, so it uses the current GlobalConfig values.
                    // fromTextView selects ProtocolDialog.show; otherwise showWithRegisterFlag is
                    // called with false.
                    String url = AgreementLinkHelper.buildAgreementUrl(AgreementLinkHelper.getServerBaseUrl(), GlobalConfig.getInstance().getAppId(), type);
                    if (fromTextView) {
                        ProtocolDialog.show(context, title, url);
                    } else {
                        ProtocolDialog.showWithRegisterFlag(context, title, url, false);
                    }
                }
            }), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    public static String buildAgreementUrl(String baseUrl, String appId, String type) {
        // A null or blank base URL or app id gives "" rather than a partial URL.
        if (baseUrl == null || baseUrl.trim().length() == 0 || appId == null || appId.trim().length() == 0) {
            return "";
        }
        String base = baseUrl.trim();
        // For example, base " api// " with app id " 7 " and type "minor_strict" trims to "api",
        // giving "api/agreement/7/minor_strict".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/agreement/" + appId.trim() + "/" + type;
    }

    public static List<LinkRange> findLinkRanges(CharSequence charSequence) {
        List<LinkRange> ranges = new ArrayList<>();
        if (charSequence == null) {
            return ranges;
        }
        int fromIndex = 0;
        while (true) {
            if (ranges.size() >= agreementTypes.length) {
                break;
            }
            int openIndex = indexOfChar(charSequence, '\u300a', fromIndex);
            if (openIndex < 0) {
                break;
            }
            int closeIndex = indexOfChar(charSequence, '\u300b', openIndex + 1);
            if (closeIndex < 0) {
                break;
            }
            ranges.add(new LinkRange(openIndex + 1, closeIndex, agreementTypes[ranges.size()]));
            fromIndex = closeIndex + 1;
        }
        return ranges;
    }

    public static void setLinkText(Context context, TextView textView, CharSequence charSequence) {
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(buildLinks(context, charSequence, true));
        }
    }

    private static String getServerBaseUrl() {
        return GlobalConfig.getInstance().getServerUrl();
    }
}
