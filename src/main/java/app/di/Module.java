/*
 * Runtime type annotation with two class-array elements, includes and subcomponents, each
 * defaulting to an empty array so both may be omitted.
 */
package app.di;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface Module {
Class<?>[] includes() default {};
Class<?>[] subcomponents() default {};
}
