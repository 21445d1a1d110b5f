/*
 * Runtime-visible field annotation for a pattern rule: pattern text (default ".") or resource id,
 * a trim flag defaulting to true, message text or id, and a required order.
 */
package com.mob.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Regex {
    String pattern() default ".";
    int patternResId() default 0;
    boolean trim() default true;
    String message() default "";
    int messageResId() default 0;
    int order();
}
