// Stand-in for the maker's boolean property (com.syntevo.q.core.prop), which can't be had.
// The value is the JVM system property named by the subclass's QPropDescS key, else its default.
package com.syntevo.q.core.prop;

public abstract class BooleanProperty {
	protected BooleanProperty() {
	}

	public boolean get() {
		QPropDescS desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescS.class);
		return Boolean.parseBoolean(System.getProperty(desc.key(), desc.def()));
	}

	public boolean getValue() {
		return get();
	}
}
