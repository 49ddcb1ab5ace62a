/*
 * Element-less runtime annotation meta-annotated as a javax.inject Qualifier, with no Target
 * restriction.
 */
package app.di;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@javax.inject.Qualifier
public @interface Qualifier {}
