/*
 * Abstract validation check on values of type T: subclasses supply isValid, and a replaceable
 * failure message is kept alongside.
 */
package com.mob.validator;

public abstract class Rule <T> {
    private String mFailureMessage;

    public Rule ( String message ) {
        mFailureMessage = message;
    }

    public String getFailureMessage() {
        return mFailureMessage;
    }

    public void setFailureMessage ( String message ) {
        mFailureMessage = message;
    }

    public abstract boolean isValid( T value );
}
