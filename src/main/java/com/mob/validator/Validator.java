/*
 * Collects rules from annotations on the controller's fields on each validate call, sorts them by
 * their order attribute and stops at the first rule that fails. validate reflects over the
 * controller's declared fields. Each annotation from the package of Required becomes an
 * AnnotationRule holding its message, its order and the field's current view. A listener must be
 * set before validate, because both outcomes are reported only through it.
 */
package com.mob.validator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import android.util.Patterns;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.mob.validator.annotation.Checked;
import com.mob.validator.annotation.Email;
import com.mob.validator.annotation.IpAddress;
import com.mob.validator.annotation.NumberRule;
import com.mob.validator.annotation.Password;
import com.mob.validator.annotation.Regex;
import com.mob.validator.annotation.Required;
import com.mob.validator.annotation.TextRule;

/**
 * Reads the controller's View fields annotated from com.mob.validator.annotation, checks every
 * annotation in ascending order and reports the first failing view, or success, to the listener.
 */
public class Validator {

    public interface ValidationListener {
        public void onValidationSucceeded();
        public void onValidationFailed( View failedView, Rule<?> failedRule );
    }

    /**
     * One octet from 0 to 255 without leading zeros: "255" and "7" match, "256" and "01" do not.
     * IPV4 needs exactly four octets joined by dots.
     */
    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private static final Pattern IPV4 = Pattern.compile( OCTET + "(\\." + OCTET + "){3}" );

    private Object mController;
    private ValidationListener mValidationListener;

    public Validator ( Object controller ) {
        mController = controller;
    }

    public void setValidationListener ( ValidationListener validationListener ) {
        mValidationListener = validationListener;
    }

    public void validate() {
        List<AnnotationRule> rules = new ArrayList<AnnotationRule>();
        try {
            for ( Field field : mController.getClass().getDeclaredFields() ) {
                for ( Annotation annotation : field.getAnnotations() ) {
                    // Annotations from other packages are skipped, so a field can also carry
                    // unrelated annotations.
                    if ( annotation.annotationType().getPackage() != Required.class.getPackage() ) {
                        continue;
                    }
                    field.setAccessible( true );
                    // The field is read on each call, so a view assigned after construction is
                    // used. A field that is not a View makes the cast fail and validate throw.
                    View view = (View) field.get( mController );
                    // A non-zero messageResId takes precedence over the message text.
                    int messageResId = (Integer) attribute( annotation, "messageResId" );
                    String message = messageResId != 0 ? view.getContext().getString( messageResId )
                            : (String) attribute( annotation, "message" );
                    rules.add( new AnnotationRule( message, annotation, (Integer) attribute( annotation, "order" ), view ) );
                }
            }
        } catch ( Exception e ) {
            // Any reflection or cast failure surfaces as an unchecked exception, not as a failed
            // validation.
            throw new RuntimeException( e );
        }
        Collections.sort( rules, new Comparator<AnnotationRule>() {
            public int compare( AnnotationRule a, AnnotationRule b ) {
                // Compares instead of subtracting, so no int overflow can flip the sign. The sort
                // is stable, so rules with equal orders keep the order in which they were
                // collected.
                return a.mOrder < b.mOrder ? -1 : a.mOrder == b.mOrder ? 0 : 1;
            }
        } );
        for ( AnnotationRule rule : rules ) {
            if ( !rule.isValid( rule.mView ) ) {
                mValidationListener.onValidationFailed( rule.mView, rule );
                return;
            }
        }
        mValidationListener.onValidationSucceeded();
    }

    private static Object attribute( Annotation annotation, String name ) throws Exception {
        return annotation.annotationType().getMethod( name ).invoke( annotation );
    }

    private static class AnnotationRule extends Rule<View> {
        private final Annotation mAnnotation;
        private final int mOrder;
        private final View mView;

        AnnotationRule ( String message, Annotation annotation, int order, View view ) {
            super( message );
            mAnnotation = annotation;
            mOrder = order;
            mView = view;
        }

        @Override
        public boolean isValid( View view ) {
            // Checked is decided by the check state alone; every other rule reads the view as a
            // TextView.
            if ( mAnnotation instanceof Checked ) {
                return ( (Checkable) view ).isChecked() == ( (Checked) mAnnotation ).checked();
            }
            String text = ( (TextView) view ).getText().toString();
            if ( mAnnotation instanceof Required ) {
                // Required ignores surrounding whitespace, while Password and TextRule do not. For
                // example, "  " fails Required but passes Password and a TextRule with minLength
                // 2.
                return text.trim().length() > 0;
            }
            if ( mAnnotation instanceof Password ) {
                return text.length() > 0;
            }
            if ( mAnnotation instanceof TextRule ) {
                return text.length() >= ( (TextRule) mAnnotation ).minLength();
            }
            if ( mAnnotation instanceof Email ) {
                return Patterns.EMAIL_ADDRESS.matcher( text ).matches();
            }
            if ( mAnnotation instanceof IpAddress ) {
                return IPV4.matcher( text ).matches();
            }
            if ( mAnnotation instanceof Regex ) {
                Regex regex = (Regex) mAnnotation;
                // A non-zero patternResId takes precedence over pattern, and the whole text must
                // match, not only part of it.
                String pattern = regex.patternResId() != 0 ? view.getContext().getString( regex.patternResId() )
                        : regex.pattern();
                return Pattern.matches( pattern, regex.trim() ? text.trim() : text );
            }
            // Any annotation not matched above is read as a NumberRule.
            NumberRule rule = (NumberRule) mAnnotation;
            double value;
            try {
                switch ( rule.type() ) {
                case INTEGER:
                    // Text that does not parse in the chosen type fails the rule. For example,
                    // "3.5" fails INTEGER but passes FLOAT.
                    value = Integer.parseInt( text );
                    break;
                case LONG:
                    value = Long.parseLong( text );
                    break;
                case FLOAT:
                    value = Float.parseFloat( text );
                    break;
                default:
                    value = Double.parseDouble( text );
                    break;
                }
            } catch ( NumberFormatException e ) {
                return false;
            }
            // unset bounds keep their defaults; a FLOAT is compared with its bounds in float precision
            boolean inFloat = rule.type() == NumberRule.NumberType.FLOAT;
            // For example, a bound eq of 0.1 becomes 0.1f. The text "0.1" parsed as a float and
            // widened to double equals that bound, while it would not equal the double 0.1.
            return ( rule.lt() == Double.MIN_VALUE || value < ( inFloat ? (float) rule.lt() : rule.lt() ) )
                    && ( rule.gt() == Double.MAX_VALUE || value > ( inFloat ? (float) rule.gt() : rule.gt() ) )
                    && ( rule.eq() == Double.MAX_VALUE || value == ( inFloat ? (float) rule.eq() : rule.eq() ) );
        }
    }
}
