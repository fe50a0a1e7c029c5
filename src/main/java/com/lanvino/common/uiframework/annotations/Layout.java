/*
 * Placed on the screen class and kept at runtime. The id in value is used unless it is left at -1.
 */
package com.lanvino.common.uiframework.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Layout of a screen, read by {@link AnnotationParser#getLayoutId}: either a layout id, or -1 and the layout's resource name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Layout {
    int value() default -1;

    String name() default "";
}
