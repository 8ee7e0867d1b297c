// Stand-in for the platform annotation kd.bos.dataentity.entity.SimplePropertyAttribute: maps a bean property to a column.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface SimplePropertyAttribute {
    boolean isPrimaryKey() default false;

    String alias() default "";

    int dbType() default 12;
}
