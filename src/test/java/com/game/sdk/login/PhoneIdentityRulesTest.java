/*
 * Covers checks made without a server: the 18-character id card format, the card input filter, age
 * from an id's birth date, and the fallback for the SMS resend wait.
 */
package com.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;

/** The local rules the phone and identity pages apply before or after asking the server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneIdentityRulesTest {

    @Test
    public void idNumberFormAndField() {
        // An 18-character id may end in a digit or X; an X earlier in the string, or only 17
        // characters, fails.
        assertTrue(IdCardUtils.isValidIdCard("11010519900307123X"));
        assertTrue(IdCardUtils.isValidIdCard("110105199003071234"));
        assertFalse(IdCardUtils.isValidIdCard("1101051990030712X4"));
        assertFalse(IdCardUtils.isValidIdCard("11010519900307123"));
        // The real-name page's card field keeps digits, turns a final x into X and stops at 18.
        EditText card = new EditText(RuntimeEnvironment.getApplication());
        card.setFilters(new InputFilter[]{new SpanPreservingInputFilter()});
        // From "1101a05-19900307123x99" the a and the dash go, leaving 17 digits then x; the x
        // becomes the 18th character X, so the trailing 99 is cut.
        card.setText("1101a05-19900307123x99");
        assertEquals("11010519900307123X", card.getText().toString());
    }

    @Test
    public void ageFromIdNumber() {
        LocalDate today = LocalDate.now();
        DateTimeFormatter ymd = DateTimeFormatter.BASIC_ISO_DATE;
        // Born exactly 16 years ago today counts as 16, but one day later is still 15, so the
        // birthday must have passed. A birth date in the future gives -1.
        assertEquals(16, IdCardUtils.getAgeFromIdCard("110105" + today.minusYears(16).format(ymd) + "1234"));
        assertEquals(15, IdCardUtils.getAgeFromIdCard("110105" + today.minusYears(16).plusDays(1).format(ymd) + "1234"));
        assertEquals(-1, IdCardUtils.getAgeFromIdCard("110105" + today.plusDays(1).format(ymd) + "1234"));
        // A 15-digit id carries a two-digit year, so 900307 reads as 7 March 1990.
        assertEquals(Period.between(LocalDate.of(1990, 3, 7), today).getYears(),
                IdCardUtils.getAgeFromIdCard("110105900307123"));
        // Thirteen digits is neither 15 nor 18, so -1.
        assertEquals(-1, IdCardUtils.getAgeFromIdCard("1101059003071"));
    }

    @Test
    public void resendWaitFallsBackWithoutAWholeNumber() throws Exception {
        // SmsCodeRulesTest takes the server's own wait; these fall back to 60 seconds.
        assertEquals(60, ResendIntervalParser.getResendLeftSecs(new JSONObject("{\"resendLeftSecs\":30.5}")));
        // A missing key takes the same 60-second fallback.
        assertEquals(60, ResendIntervalParser.getResendLeftSecs(new JSONObject("{}")));
    }
}
