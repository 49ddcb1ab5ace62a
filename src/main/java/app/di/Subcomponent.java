/*
 * Runtime type annotation with one class-array element, modules, defaulting to empty; its two
 * nested element-less type annotations are implicitly public and static as annotation members.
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
public @interface Subcomponent {
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
@interface SubcomponentBuilder {}
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
@interface SubcomponentScope {}
Class<?>[] modules() default {};
}
