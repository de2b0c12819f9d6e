/*
 * Builds an immutable snapshot of the AI settings from a ConfigFile. load first collects the
 * enabled LLM definitions. It then reads the commit-message, stash-rewording and commit-annotation
 * settings, each of which names an LLM that findLlm must find among those already collected, so
 * the LLM pass has to run first. Subsection values fall back to section values, which fall back to
 * fixed defaults, through the small read helpers. A last pass over all norterex-ai- entries
 * decides the AiAvailability, and getNoteConfigs and getNotesRefs are derived from the annotations
 * on each call.
 */
package norterex;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.SequencedSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AiConfiguration {
	/**
	 * No LLMs, commit-message or annotation entries, no stash rewording, and availability missing.
	 */
	public static AiConfiguration EMPTY = new AiConfiguration(List.of(), List.of(), List.of(), null, AiAvailability.missing);

	/**
	 * Enabled LLM definitions in config order; commit-message, stash and annotation entries refer
	 * to these same objects.
	 */
	private final List<LlmConfig> llms;
	private final List<CommitMessageConfig> commitMessages;
	private final List<AnnotationConfig> annotations;
	/**
	 * Null unless the stash-rewording section is enabled, which is off by default.
	 */
	@Nullable
	private final StashRewordingConfig stashRewording;
	@NotNull
	private final AiAvailability availability;

	/**
	 * Checked exceptions such as ConfigException leave load undeclared through SneakyThrows;
	 * unknown types, model presets or LLM names, bad JSON, URLs or regexes, duplicate notesRef and
	 * unreadable prompt files all end loading.
	 */
	@SneakyThrows
	@NotNull
	public static AiConfiguration load(@NotNull ConfigFile config, @NotNull NorteRexPaths norteRexPaths) {
		List<LlmConfig> llms = new ArrayList<>();
		// Both section names feed one list, prefixed first; a name defined in both yields two
		// entries, and findLlm then picks the first.
		for (String sectionName : Arrays.asList("norterex-ai-llm", "ai-llm")) {
			for (String llmName : config.getSubsectionNames(sectionName)) {
				// Type, url, model and the other values are parsed before the enabled check, so a
				// disabled entry with an unknown type or model preset still fails loading.
				LlmType type = LlmType.fromKey(config.getRequiredString(sectionName, llmName, "type"));
				URI url = readUrl(config, sectionName, llmName, "url", type);
				String urlQueryParams = config.getString(sectionName, llmName, "urlQueryParams");
				String model = resolveModel(config.getRequiredString(sectionName, llmName, "model"), type);
				String apiKey = config.getString(sectionName, llmName, "apiKey");
				String parameters = config.getString(sectionName, llmName, "parameters");
				if (!config.getBoolean(sectionName, llmName, "enabled", true))
					continue;

				Map<String, Object> parsedParameters = new HashMap<>();
				if (parameters != null) {
					Object object;
					try {
						// parameters must be JSON object text, e.g. {"temperature": 0.2}, whose
						// top-level keys become parsedParameters; an array or plain value is
						// rejected below.
						object = new JSONParser().parse(parameters);
					} catch (ParseException e) {
						throw new ConfigException("Invalid parameter specification '" + parameters + "'", e);
					}

					if (!(object instanceof JSONObject jsonObject))
						throw new ConfigException("Invalid parameter specification '" + parameters + "'");

					parsedParameters.putAll(jsonObject);
				}

				LlmConfig llm = new LlmConfig(llmName, type, url, urlQueryParams, apiKey, model, parsedParameters);
				// A trial build with an empty path turns a bad url or urlQueryParams combination
				// into a ConfigException at load time instead of on first use.
				try {
					llm.buildUri("");
				} catch (URISyntaxException e) {
					throw new ConfigException("Invalid URL or query parameter for '" + llmName + "': " + e.getMessage(), e);
				}

				llms.add(llm);
			}
		}

		List<CommitMessageConfig> commitMessages = new ArrayList<>();
		List<CommitMessageConfig> fallbackCommitMessages = new ArrayList<>();
		boolean autoTransferOptions = false;
		for (String sectionName : Arrays.asList("norterex-ai-commit-message", "ai-commit-message")) {
			autoTransferOptions = config.getSectionBoolean(sectionName, "autoTransferOptions", autoTransferOptions);
			// Section values are the defaults for each subsection, e.g. maxDiffSize 4096 on the
			// section and none on a subsection gives 4096, and with neither set 8192.
			int maxLength = readMaxDiffSize(sectionName, null, config, 8192);
			Integer contextLines = readDiffContextLines(sectionName, null, config, null);
			boolean globalDefaultEnabled = readEnabled(sectionName, null, config, true);
			boolean debug = readDebug(sectionName, null, config, false);
			SequencedSet<String> configs = config.getSubsectionNames(sectionName);
			// Each explicit subsection that is enabled becomes an entry with default mode MERGE; a
			// disabled one is skipped, but its mode, sizes and debug flag are still read first.
			if (configs.size() >= 1) {
				for (String llmName : configs) {
					CommitMessageMode mode = CommitMessageMode.parse(config.getString(sectionName, llmName, "mode"), CommitMessageMode.MERGE);
					int actualMaxLength = readMaxDiffSize(sectionName, llmName, config, maxLength);
					Integer actualContextLines = readDiffContextLines(sectionName, llmName, config, contextLines);
					boolean actualDebug = readDebug(sectionName, llmName, config, debug);
					if (readEnabled(sectionName, llmName, config, globalDefaultEnabled)) {
						LlmConfig llm = findLlm(sectionName, llmName, config, llms);
						String prompt = readPrompt(sectionName, llmName, config, norteRexPaths, false);
						commitMessages.add(new CommitMessageConfig(llmName, llm, mode, actualMaxLength, actualContextLines, actualDebug, prompt));
					}
				}
			} else if (globalDefaultEnabled && fallbackCommitMessages.isEmpty()) {
				// create fallback commit message config for all LLMs
				for (LlmConfig llm : llms) {
					CommitMessageMode mode = CommitMessageMode.MERGE;
					String prompt = null;
					fallbackCommitMessages.add(new CommitMessageConfig(llm.name, llm, mode, maxLength, contextLines, debug, prompt));
				}
			}
		}

		// Fallback entries, one per LLM named after it with mode MERGE and no prompt, apply only
		// when no explicit entry was made, even if subsections exist but are all disabled. They
		// are built at most once, from the first section name that has no subsections and whose
		// enabled default is true; e.g. two LLMs and no commit-message subsections give two MERGE
		// entries.
		if (commitMessages.isEmpty()) {
			commitMessages.addAll(fallbackCommitMessages);
		}

		StashRewordingConfig stashRewording;
		// Only the prefixed name is read, there are no subsections, and enabled must be set to
		// true explicitly.
		String sectionName = "norterex-ai-stash-rewording";
		if (readEnabled(sectionName, null, config, false)) {
			int maxLength = readMaxDiffSize(sectionName, null, config, 8192);
			Integer contextLines = readDiffContextLines(sectionName, null, config, null);
			boolean debug = readDebug(sectionName, null, config, false);
			LlmConfig llm = findLlm(sectionName, null, config, llms);
			String prompt = readPrompt(sectionName, null, config, norteRexPaths, false);
			stashRewording = new StashRewordingConfig(llm, maxLength, contextLines, debug, prompt);
		} else {
			stashRewording = null;
		}

		List<AnnotationConfig> annotations = new ArrayList<>();
		// Only the prefixed name is read; defaults are interactive mode, per-commit diff,
		// maxDiffSize 8192, no context-line override and a 60-second timeout.
		sectionName = "norterex-ai-commit-annotation";
		AnnotationMode defaultMode = readAnnotationMode(sectionName, null, config, AnnotationMode.INTERACTIVE);
		DiffMode defaultDiff = readDiffMode(sectionName, null, config, DiffMode.PER_COMMIT);
		int maxLength = readMaxDiffSize(sectionName, null, config, 8192);
		Integer contextLines = readDiffContextLines(sectionName, null, config, null);
		int defaultTimeout = readTimeout(sectionName, null, config, 60);
		boolean globalDefaultEnabled = readEnabled(sectionName, null, config, true);
		boolean debug = readDebug(sectionName, null, config, false);
		SequencedSet<String> configs = config.getSubsectionNames(sectionName);
		// Rejects a second annotation writing to the same notes ref; disabled annotations are
		// skipped before this check, so only enabled ones must be distinct.
		Set<Config> notesRefs = new HashSet<>();
		for (String annotationName : configs) {
			AnnotationMode mode = readAnnotationMode(sectionName, annotationName, config, defaultMode);
			DiffMode diffMode = readDiffMode(sectionName, annotationName, config, defaultDiff);
			int actualMaxLength = readMaxDiffSize(sectionName, annotationName, config, maxLength);
			Integer actualContextLines = readDiffContextLines(sectionName, annotationName, config, contextLines);
			boolean autoStart = config.getBoolean(sectionName, annotationName, "autoStart", false);
			int timeout = readTimeout(sectionName, annotationName, config, defaultTimeout);
			boolean actualDebug = readDebug(sectionName, annotationName, config, debug);
			if (!readEnabled(sectionName, annotationName, config, globalDefaultEnabled))
				continue;

			LlmConfig llm = findLlm(sectionName, annotationName, config, llms);
			// Unlike commit messages and stash rewording, an annotation must have a non-blank
			// prompt or a promptFile.
			String prompt = readPrompt(sectionName, annotationName, config, norteRexPaths, true);
			// title defaults to the subsection name and notesTitle to title.
			String title = config.getStringOrDefault(sectionName, annotationName, "title", annotationName);
			String notesTitle = config.getStringOrDefault(sectionName, annotationName, "notesTitle", title);
			Config notesRef = NotesConfigs.readNotesRef(sectionName, annotationName, "notesRef", null, config);
			if (notesRef != null && !notesRefs.add(notesRef))
				throw new ConfigException("For commit annotation '" + annotationName + "' an already used 'notesRef' is configured.");

			Integer notesColor = NotesConfigs.parseColor(config.getString(sectionName, annotationName, "notesColor"));
			Pattern notesRegex = readPattern(sectionName, annotationName, "notesGraphMessageRegex", config, false);
			Pattern matchCommitMessageRegex = readPattern(sectionName, annotationName, "matchCommitMessageRegex", config, false);
			Pattern resolveNoteRegex = readPattern(sectionName, annotationName, "resolveNoteRegex", config, false);
			// timeout is configured in seconds and stored in milliseconds, e.g. the default 60
			// becomes 60000.
			annotations.add(new AnnotationConfig(annotationName, title, llm, mode, diffMode,
					actualMaxLength, notesTitle, actualContextLines, notesRef, notesColor, notesRegex, prompt, matchCommitMessageRegex, resolveNoteRegex, autoStart, timeout * 1000, actualDebug));
		}

		// read arbitrary norterex-ai-* config to figure out if the configuration was automatically generated
		AtomicBoolean hasAiConfig = new AtomicBoolean();
		AtomicBoolean isAutoGeneratedConfig = new AtomicBoolean(true);
		config.forEachEntry((section, subsection, property, rawValue, value, originFile) -> {
			// Short section names such as ai-llm are ignored here, so a configuration using only
			// those reports missing.
			if (!section.startsWith("norterex-ai-"))
				return;
			hasAiConfig.set(true);
			// Each value must be non-null and end with norterex-ai to keep generated; one
			// differing or null value turns the result into present.
			isAutoGeneratedConfig.set(isAutoGeneratedConfig.get() && value != null && value.endsWith("norterex-ai"));
		});
		AiAvailability availability = (hasAiConfig.get() && isAutoGeneratedConfig.get()) ? AiAvailability.generated
				: hasAiConfig.get() ? AiAvailability.present
				: AiAvailability.missing;

		return new AiConfiguration(llms, commitMessages, annotations, stashRewording, availability);
	}

	/**
	 * List.copyOf gives unmodifiable lists unaffected by later changes to the arguments, and it
	 * rejects null elements.
	 */
	private AiConfiguration(List llms, List commitMessages, List annotations,
							@Nullable StashRewordingConfig stashRewording,
							@NotNull AiAvailability availability) {
		this.llms = List.copyOf(llms);
		this.commitMessages = List.copyOf(commitMessages);
		this.annotations = List.copyOf(annotations);
		this.stashRewording = stashRewording;
		this.availability = availability;
	}

	public List getLlms() {
		return llms;
	}

	public List getCommitMessages() {
		return commitMessages;
	}

	public List<AnnotationConfig> getAnnotations() {
		return annotations;
	}

	/**
	 * Rebuilt on each call in annotation order, leaving out annotations without a notesRef; load's
	 * duplicate check makes the refs distinct.
	 */
	public List getNotesRefs() {
		return annotations.stream()
				.map(AnnotationConfig::getNotesRef)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	@Nullable
	public StashRewordingConfig getStashRewording() {
		return stashRewording;
	}

	@NotNull
	public AiAvailability getAvailability() {
		return availability;
	}

	/**
	 * One NotesConfig per annotation having both notesTitle and notesRef, keyed by ref in
	 * annotation order; load rejects duplicate refs, so put never replaces an earlier entry.
	 */
	public NotesConfigs getNoteConfigs() {
		SequencedMap<Config, NotesConfig> notesConfigsByRef = new LinkedHashMap<>();
		for (AnnotationConfig annotationConfig : annotations) {
			Config notesRef = annotationConfig.notesRef;
			String notesTitle = annotationConfig.notesTitle;
			if (notesTitle == null || notesRef == null)
				continue;

			notesConfigsByRef.put(notesRef, new NotesConfig(notesTitle, notesRef, annotationConfig.notesColor, annotationConfig.notesGraphMessageRegex));
		}

		return NotesConfigs.of(notesConfigsByRef);
	}

	@NotNull
	private static String resolveModel(@NotNull String model, @NotNull LlmType type) throws ConfigException {
		// Values wrapped in ${ } are presets: ${generic} takes the type's default model and
		// ${reasoning} its reasoning model, other ${...} text fails, and plain names pass through
		// unchanged; a type lacking the preset fails below.
		if (model.startsWith("${") && model.endsWith("}")) {
			String resolved = switch (model) {
				case "${generic}" -> type.getDefaultModel();
				case "${reasoning}" -> type.getReasoningModel();
				default -> throw new ConfigException("Invalid model preset '" + model + "'");
			};

			if (resolved == null)
				throw new ConfigException("Provider '" + type.key + "' does not support default model '" + model + "'");

			return resolved;
		}

		return model;
	}

	@NotNull
	private static LlmConfig findLlm(@NotNull String sectionName, @Nullable String subsectionName, @NotNull ConfigFile config, List<LlmConfig> llms) throws ConfigException {
		// llm is required, and only enabled LLMs were collected, so naming a disabled one reports
		// it as not found.
		String name = config.getRequiredString(sectionName, subsectionName, "llm");
		LlmConfig llm = llms.stream()
				.filter(l -> l.name.equals(name))
				.findFirst().orElse(null);

		if (llm == null)
			throw new ConfigException("LLM '" + name + "' not found.");

		return llm;
	}

	private static int readMaxDiffSize(@NotNull String sectionName, @Nullable String subsectionName,
									   @NotNull ConfigFile config, int defaultValue) throws ConfigValueException {
		return config.getInt(sectionName, subsectionName, "maxDiffSize", defaultValue);
	}

	private static int readTimeout(@NotNull String sectionName, @Nullable String subsectionName,
								   @NotNull ConfigFile config, int defaultValue) throws ConfigValueException {
		return config.getInt(sectionName, subsectionName, "timeout", defaultValue);
	}

	@Nullable
	private static Integer readDiffContextLines(@NotNull String sectionName, @Nullable String subsectionName,
												@NotNull ConfigFile config, @Nullable Integer defaultValue) throws ConfigValueException {
		// When defaultValue is null, -1 is passed as the default so an unset value also yields
		// null; any negative value means no override. E.g. section 3 with the subsection unset
		// gives 3, and subsection -1 gives null.
		int contextLines = config.getInt(sectionName, subsectionName, "diffContextLines", defaultValue != null ? defaultValue : -1);
		return contextLines < 0 ? null : contextLines;
	}

	@Contract("_, _, _, _, true -> !null")
	@Nullable
	private static String readPrompt(@NotNull String sectionName, @Nullable String subsectionName, @NotNull ConfigFile config,
									 @NotNull NorteRexPaths norteRexPaths, boolean required) throws ConfigException {
		// promptFile wins over prompt and is resolved against the base file of the config that
		// defines promptFile, with the settings directory also given to PathResolver.
		String promptFile = config.getString(sectionName, subsectionName, "promptFile");
		if (promptFile != null) {
			Path rootFile = Asserts.notNull(ConfigFile.findDefiningConfig(config, sectionName, subsectionName, "promptFile")).getBaseFile();
			if (rootFile == null)
				throw new ConfigException("Can't resolve '" + promptFile + "' against unknown config base file");

			Path promptPath = PathResolver.resolve(promptFile, rootFile, norteRexPaths.getSettingsDirectory());
			if (promptPath == null)
				throw new ConfigException("Can't resolve '" + promptFile + "' against config base file '" + rootFile + "'");

			try {
				// CRLF and lone CR become \n and surrounding whitespace is trimmed; an empty file
				// yields an empty string here, not null.
				return Files.readString(promptPath).replace("\r\n", "\n").replace("\r", "\n").trim();
			} catch (IOException e) {
				throw new ConfigException("Failed to read '" + promptFile + "'");
			}
		} else {
			String prompt = config.getString(sectionName, subsectionName, "prompt");
			// Blank prompt text counts as missing; otherwise the trimmed text or null is returned.
			if (TextUtil.trimToNull(prompt) == null && required)
				throw new ConfigException("Missing prompt for " + sectionName + "." + subsectionName);
			return TextUtil.trimToNull(prompt);
		}
	}

	private static AnnotationMode readAnnotationMode(@NotNull String sectionName, @Nullable String subsectionName,
													 @NotNull ConfigFile config, @NotNull AnnotationMode defaultValue) throws ConfigException {
		String actualMode = config.getString(sectionName, subsectionName, "mode");
		return actualMode == null
				? defaultValue
				: AnnotationMode.parse(actualMode);
	}

	private static DiffMode readDiffMode(@NotNull String sectionName, @Nullable String subsectionName,
										 @NotNull ConfigFile config, @NotNull DiffMode defaultValue) throws ConfigException {
		String actualMode = config.getString(sectionName, subsectionName, "diff");
		return actualMode == null
				? defaultValue
				: DiffMode.parse(actualMode);
	}

	private static boolean readDebug(@NotNull String sectionName, @Nullable String subsectionName, @NotNull ConfigFile config,
									 boolean defaultValue) throws ConfigValueException {
		return config.getBoolean(sectionName, subsectionName, "debug", defaultValue);
	}

	private static boolean readEnabled(@NotNull String sectionName, @Nullable String subsectionName, @NotNull ConfigFile config,
									   boolean defaultValue) throws ConfigValueException {
		return config.getBoolean(sectionName, subsectionName, "enabled", defaultValue);
	}

	@Contract("_, _, _, _, true -> !null")
	@Nullable
	private static Pattern readPattern(@NotNull String sectionName, @NotNull String subsectionName, @NotNull String name,
									   @NotNull ConfigFile config, boolean required) throws ConfigException {
		// An unset value gives null unless required; patterns compile with DOTALL so . also
		// matches line breaks, and a syntax error becomes a ConfigException.
		String regexString = config.getString(sectionName, subsectionName, name);
		if (regexString == null) {
			if (!required) {
				return null;
			}
			throw new ConfigException("Missing '" + name + "' for " + sectionName + "." + subsectionName);
		}

		try {
			return Pattern.compile(regexString, Pattern.DOTALL);
		} catch (PatternSyntaxException e) {
			throw new ConfigException(e);
		}
	}

	@NotNull
	private static URI readUrl(@NotNull ConfigFile config, String sectionName, String subsectionName, String name, @NotNull LlmType type) throws ConfigException {
		try {
			// A configured url gets a trailing slash appended when missing, e.g. .../v1 becomes
			// .../v1/, the same form LlmType requires of its base URIs; without url the type's
			// base URI is used, and a type without one makes the required-string read report the
			// missing url.
			String urlString = config.getString(sectionName, subsectionName, name);
			if (urlString != null) {
				urlString = TextUtil.ensureEndsWith(urlString, '/');
				return new URI(urlString);
			}
			URI uri = type.getBaseUri();
			if (uri == null) {
				// reports the missing value
				config.getRequiredString(sectionName, subsectionName, name);
				// Reached only if getRequiredString returns instead of throwing.
				throw new AssertionFailure();
			}
			return uri;
		} catch (URISyntaxException e) {
			throw new ConfigException(e);
		}
	}
}
