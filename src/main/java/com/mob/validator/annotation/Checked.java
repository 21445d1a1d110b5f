/*
 * Runtime-visible field annotation for a checked-state rule, with an expected value that defaults
 * to true, message text or resource id, and a required order.
 */
package com.mob.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Checked {
    boolean checked() default true;
    String message() default "";
    int messageResId() default 0;
    int order();
}
