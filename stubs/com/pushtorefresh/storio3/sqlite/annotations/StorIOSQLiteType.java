// Stand-in for StorIOSQLiteType of StorIO 3 (com.pushtorefresh.storio3:sqlite-annotations), which no
// registry here serves. Read only by StorIO's annotation processor, which is not served either.
package com.pushtorefresh.storio3.sqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface StorIOSQLiteType {

    String table();

    boolean generateTableClass() default true;
}
