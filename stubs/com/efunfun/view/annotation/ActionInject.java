// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): marks a field for the SDK to fill.
package com.efunfun.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ActionInject {
}
