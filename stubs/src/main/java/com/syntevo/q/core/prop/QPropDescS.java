// Stand-in for the maker's property descriptor (com.syntevo.q.core.prop), which can't be had.
package com.syntevo.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE_USE)
@Retention(RetentionPolicy.RUNTIME)
public @interface QPropDescS {
	String key();

	String def();

	boolean experimental() default false;

	boolean needsRestart() default false;

	String desc() default "";
}
