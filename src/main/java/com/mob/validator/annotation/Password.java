/*
 * Runtime-visible field annotation for a password rule; unlike its sibling rules, its message
 * defaults to "Password is required", and order is required.
 */
package com.mob.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Password {
    String message() default "Password is required";
    int messageResId() default 0;
    int order();
}
