/*
 * Runtime-visible field annotation for a numeric rule: a required NumberType, optional lt, gt and
 * eq bounds, message text or resource id, and a required order. Bounds default to Double.MIN_VALUE
 * for lt and Double.MAX_VALUE for gt and eq.
 */
package com.mob.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NumberRule {
    public static enum NumberType {
        INTEGER,
        LONG,
        FLOAT,
        DOUBLE
    }

    double lt() default Double.MIN_VALUE;
    double gt() default Double.MAX_VALUE;
    double eq() default Double.MAX_VALUE;
    NumberType type();
    String message() default "";
    int messageResId() default 0;
    int order();
}
