/*
 * Maps the diff setting text, perCommit or pair, to a constant; parse needs an exact,
 * case-sensitive match and throws ConfigException otherwise, null included.
 */
package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public enum DiffMode {
	PER_COMMIT("perCommit"),
	PAIR("pair");

	private final String value;

	public static DiffMode parse(@Nullable String diff) throws ConfigException {
		return Arrays.stream(DiffMode.values())
				.filter(d -> d.value.equals(diff))
				.findFirst()
				.orElseThrow(() -> new ConfigException("Invalid diff '" + diff + "'"));
	}

	DiffMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
