/*
 * Meta-annotation usable only on other annotation types, with one boolean element that defaults to
 * true when omitted.
 */
package app.di;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.ANNOTATION_TYPE})
public @interface MapKey {
boolean unwrapValue() default true;
}
