/*
 * Runtime type annotation whose two class-array elements default to empty arrays, so it can be
 * used bare; its two nested element-less type annotations are implicitly public and static as
 * annotation members.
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
public @interface Component {
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
@interface ComponentBuilder {}
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
@interface ComponentScope {}
Class<?>[] dependencies() default {};
Class<?>[] modules() default {};
}
