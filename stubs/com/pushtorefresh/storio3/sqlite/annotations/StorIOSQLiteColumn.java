// Stand-in for StorIOSQLiteColumn of StorIO 3 (com.pushtorefresh.storio3:sqlite-annotations), which
// no registry here serves. Read only by StorIO's annotation processor, which is not served either.
package com.pushtorefresh.storio3.sqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface StorIOSQLiteColumn {

    String name();

    boolean key() default false;
}
