/*
 * Runtime annotation on a screen type, so its menu can be read reflectively; both members have
 * defaults, so a screen may give either one.
 */
package com.lanvino.common.uiframework.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Menu of a screen, read by {@link AnnotationParser#getMenuId}: either a menu id, or -1 and the menu's resource name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Menu {
    int value() default -1;

    String name() default "";
}
