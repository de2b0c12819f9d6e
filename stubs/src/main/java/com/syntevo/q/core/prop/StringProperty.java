// Stand-in for the maker's string property (com.syntevo.q.core.prop), which can't be had.
// The value is the JVM system property named by the subclass's QPropDescS key, else its default.
package com.syntevo.q.core.prop;

public abstract class StringProperty {
	protected StringProperty() {
	}

	public String getValue() {
		QPropDescS desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescS.class);
		return System.getProperty(desc.key(), desc.def());
	}
}
