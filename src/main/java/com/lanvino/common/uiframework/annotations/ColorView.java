/*
 * Every member has a default, so a bare @ColorView asks for no colours, the default tag and no
 * inversion. RUNTIME retention keeps it readable by reflection when views are recoloured.
 */
package com.lanvino.common.uiframework.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Injected view that {@link AnnotationParser#recolorViews} paints with the brand colours named
 * here. {@link ESetting#ColorTransparent} means the colour is not given; the tag picks how the
 * customizer of the view's type applies them (-1: its default way), inv inverts the foreground.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ColorView {
    ESetting back() default ESetting.ColorTransparent;

    ESetting fore() default ESetting.ColorTransparent;

    int tag() default -1;

    boolean inv() default false;
}
