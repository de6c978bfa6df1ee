/*
 * Filters text typed into an editable field, keeping only the characters that the IdCardUtils
 * helpers accept and passing them on as the replacement. When nothing is dropped it returns null,
 * which tells Android to insert the source unchanged. When characters are dropped, it builds a new
 * Spannable from the kept characters and carries over any composing spans, so that an active
 * input-method composition survives.
 */
package com.game.sdk.login;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

public final class SpanPreservingInputFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source,
								int start,
								int end,
								Spanned dest,
								int dstart,
								int dend) {
		CharSequence s = source.subSequence(start, end);
		String typed = s.toString();
		char[] chars = IdCardUtils.computeValidChars(dest.toString(), dstart, dend, typed);
		String kept = IdCardUtils.removeZeroChars(chars);
		if (kept.equals(typed)) {
			// keep original spans when nothing is removed
			return null;
		}
		if (kept.isEmpty() || !(source instanceof Spanned)) {
			return kept;
		}

		Spannable result = new SpannableString(kept);

		return copySpans((Spanned)source, start, end, chars, result);
	}

	/**
	 * The mask is the char array behind the kept text, and countNonZero turns a source offset into
	 * an offset in that text. For example, with the mask "a,0,b", source offset 2 becomes 1. A
	 * span that maps to an empty range is dropped.
	 */
	static Spannable copySpans(Spanned source, int start, int end, char[] mask, Spannable result) {

		Object[]spans = source.getSpans(start, end, Object.class);

		for (Object span : spans) {
			int flags = source.getSpanFlags(span);
			// only composing spans are carried over
			if ((flags & Spanned.SPAN_COMPOSING) == 0) {
				continue;
			}

			// Spans can reach beyond the filtered range, so both ends are clamped to [start, end]
			// before they are mapped.
			int spanStart = source.getSpanStart(span);
			if (spanStart < start)
				spanStart = start;

			int spanEnd = source.getSpanEnd(span);
			if (spanEnd > end)
				spanEnd = end;

			spanStart = IdCardUtils.countNonZero(mask, spanStart - start);
			spanEnd = IdCardUtils.countNonZero(mask, spanEnd - start);
			if (spanStart < spanEnd) {
				result.setSpan(span, spanStart, spanEnd, flags);
			}
		}

		return result;
	}
}
