/*
 * Runs the annotation-driven Validator over a form of real Android widgets built under
 * Robolectric. Form holds one widget per rule annotation, fills each with a passing value, and
 * acts as its own ValidationListener. Its validate() clears the recorded outcome and then runs a
 * new Validator, which reports either success or a failing view with its rule. The helpers
 * assertRejected and assertAccepted set one field to a trial value, validate, check the outcome
 * and put the passing value back, so a single Form serves several checks in a row.
 */
package com.mob.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mob.validator.annotation.Checked;
import com.mob.validator.annotation.Email;
import com.mob.validator.annotation.IpAddress;
import com.mob.validator.annotation.NumberRule;
import com.mob.validator.annotation.Password;
import com.mob.validator.annotation.Regex;
import com.mob.validator.annotation.Required;
import com.mob.validator.annotation.TextRule;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    static class Form implements Validator.ValidationListener {
        // declared first but checked last
        @Checked(order = 10, message = "Accept the terms.")
        private CheckBox terms;
        /**
         * One annotation covers both fields; its message comes from a string resource, so the test
         * compares it with the app's text for android.R.string.ok.
         */
        @Required(order = 1, messageResId = android.R.string.ok)
        private EditText firstname, lastname;
        /**
         * Two rules apply to one field: an empty value fails Required, with an empty message as
         * requiredAndTextRule expects, and TextRule's minimum of 5 characters only matters for
         * non-empty text.
         */
        @Required(order = 2)
        @TextRule(order = 3, minLength = 5, message = "Enter at least 5 characters.")
        private EditText userName;
        @Email(order = 4, message = "E-mail address is incorrect.")
        private EditText email;
        /**
         * The pattern needs a two-digit month and day, so "2000-1-1" fails; the test expects "
         * 2000-01-01 " with surrounding spaces to pass.
         */
        @Regex(pattern = "^[0-9]{4}-[0-1][0-9]-[0-3][0-9]$", order = 5, message = "Incorrect date.")
        private EditText birthday;
        @IpAddress(order = 6, message = "Incorrect address.")
        private EditText address;
        /**
         * With gt 17 and lt 130, only 18 through 129 pass; "18.5" is rejected because the type is
         * INTEGER.
         */
        @NumberRule(type = NumberRule.NumberType.INTEGER, gt = 17, lt = 130, order = 7, message = "Incorrect age.")
        private EditText age;
        /**
         * Only eq is set, so 0.1 passes and "0.2" fails.
         */
        @NumberRule(type = NumberRule.NumberType.FLOAT, eq = 0.1, order = 8, message = "Incorrect factor.")
        private EditText factor;
        /**
         * No message is given here; the test expects the default "Password is required".
         */
        @Password(order = 9)
        private EditText password;

        /**
         * Outcome of the latest validate(), cleared at its start.
         */
        boolean succeeded;
        View failedView;
        String failedMessage;

        Form() {
            Context context = RuntimeEnvironment.getApplication();
            firstname = text(context, "Anna");
            lastname = text(context, "Berg");
            userName = text(context, "anna.berg");
            email = text(context, "anna@example.com");
            birthday = text(context, "2000-01-01");
            // The loopback address in text form, a valid value for the IpAddress rule.
            address = text(context, InetAddress.getLoopbackAddress().getHostAddress());
            age = text(context, "30");
            factor = text(context, "0.1");
            password = text(context, "secret");
            terms = new CheckBox(context);
            // Checked by default, so the order-10 rule passes unless a test unchecks it.
            terms.setChecked(true);
        }

        private static EditText text(Context context, String value) {
            EditText editText = new EditText(context);
            editText.setText(value);
            return editText;
        }

        /**
         * Clearing first keeps a success or failure from an earlier call from satisfying a later
         * assertion.
         */
        void validate() {
            succeeded = false;
            failedView = null;
            failedMessage = null;
            Validator validator = new Validator(this);
            validator.setValidationListener(this);
            validator.validate();
        }

        @Override
        public void onValidationSucceeded() {
            succeeded = true;
        }

        @Override
        public void onValidationFailed(View failedView, Rule<?> failedRule) {
            this.failedView = failedView;
            this.failedMessage = failedRule.getFailureMessage();
        }
    }

    /**
     * Expects this exact view and message, then restores the passing text so the next check starts
     * from a form that passes.
     */
    private static void assertRejected(Form form, TextView view, String text, String message) {
        String good = view.getText().toString();
        view.setText(text);
        form.validate();
        assertSame(view, form.failedView);
        assertEquals(message, form.failedMessage);
        view.setText(good);
    }

    private static void assertAccepted(Form form, TextView view, String text) {
        String good = view.getText().toString();
        view.setText(text);
        form.validate();
        assertTrue(text, form.succeeded);
        view.setText(good);
    }

    @Test
    public void allRulesPassingSucceeds() {
        Form form = new Form();
        form.validate();
        assertTrue(form.succeeded);
        assertNull(form.failedView);
    }

    @Test
    public void requiredAndTextRule() {
        Form form = new Form();
        String ok = RuntimeEnvironment.getApplication().getString(android.R.string.ok);
        // Three spaces count as empty for Required.
        assertRejected(form, form.firstname, "   ", ok);
        assertRejected(form, form.userName, "", "");
        assertRejected(form, form.userName, "anna", "Enter at least 5 characters.");
        assertAccepted(form, form.userName, "annab");
    }

    @Test
    public void emailRegexAndIpAddress() {
        Form form = new Form();
        assertRejected(form, form.email, "anna@", "E-mail address is incorrect.");
        assertRejected(form, form.birthday, "2000-1-1", "Incorrect date.");
        assertAccepted(form, form.birthday, " 2000-01-01 ");
        assertRejected(form, form.address, "256.0.0.1", "Incorrect address.");
    }

    @Test
    public void numberRuleComparesOnlyTheBoundsSet() {
        Form form = new Form();
        assertRejected(form, form.age, "17", "Incorrect age.");
        assertRejected(form, form.age, "130", "Incorrect age.");
        assertRejected(form, form.age, "18.5", "Incorrect age.");
        assertRejected(form, form.factor, "0.2", "Incorrect factor.");
    }

    @Test
    public void passwordAndChecked() {
        Form form = new Form();
        assertRejected(form, form.password, "", "Password is required");
        // The password was restored by assertRejected, so only the unchecked terms can fail.
        form.terms.setChecked(false);
        form.validate();
        assertSame(form.terms, form.failedView);
        assertEquals("Accept the terms.", form.failedMessage);
    }

    @Test
    public void lowerOrderFailsFirst() {
        Form form = new Form();
        // Terms (order 10) and email (order 4) both fail, and the email is reported because lower
        // orders are checked first.
        form.terms.setChecked(false);
        assertRejected(form, form.email, "anna", "E-mail address is incorrect.");
    }
}
