/*
 * Formatting helpers for display text: percentages and struck-through strings.
 */
package com.xiaomi.ecom.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;

import java.text.MessageFormat;

public class FormatUtil {

    public static String formatPercent(double percent) {
        // Uses the default locale's percent format, which multiplies by 100, so 0.25 becomes 25%.
        return MessageFormat.format("{0,number,percent}", percent);
    }

    public static CharSequence formatStrikethrough(String string) {
        SpannableString span = new SpannableString(string);
        StrikethroughSpan sts = new StrikethroughSpan();
        // The span covers the whole string. EXCLUSIVE_EXCLUSIVE leaves text inserted later at
        // either edge unstruck.
        span.setSpan(sts, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
