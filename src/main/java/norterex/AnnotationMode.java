/*
 * Maps the mode setting text to a constant; parse needs an exact, case-sensitive match of the
 * value and throws ConfigException for anything else, null included.
 */
package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public enum AnnotationMode {
	INTERACTIVE("interactive"),
	BACKGROUND("background");

	private final String value;

	public static AnnotationMode parse(@Nullable String mode) throws ConfigException {
		return Arrays.stream(AnnotationMode.values())
				.filter(m -> m.value.equals(mode))
				.findFirst()
				.orElseThrow(() -> new ConfigException("Invalid mode '" + mode + "'"));
	}

	AnnotationMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
