/*
 * Builds, for each requested notes ref, the set of commits that have a note in the tree of the
 * commit that ref points to, so hasNote can answer from memory. readNotesCommit resolves a ref
 * through refNameOf to its commit. NotesWriter uses both helpers, so reads and writes agree on ref
 * names.
 */
package norterex;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which commits have a note, per notes ref.
 */
final class NotesIndex
{
    private final Map<Config, Set<CommitId>> notedCommits;

    private NotesIndex(@NotNull Map<Config, Set<CommitId>> notedCommits)
    {
        super();
        this.notedCommits = notedCommits;
    }

    /**
     * @param notesRefs the full names (Config) of the notes refs.
     */
    @NotNull
    static NotesIndex create(@NotNull CommitCache cache, @NotNull Collection<?> notesRefs) throws GitException
    {
        Map<Config, Set<CommitId>> notedCommits = new HashMap<>();
        try (RevWalk walk = new RevWalk(cache.getRepository().getJGitRepository())) {
            for (Object notesRef : notesRefs) {
                Set<CommitId> commits = new HashSet<>();
                // Each element must be a Config; any other type fails this cast with
                // ClassCastException.
                RevCommit notes = readNotesCommit(walk, cache.getRepository(), (Config) notesRef);
                if (notes != null) {
                    for (Note note : NoteMap.read(walk.getObjectReader(), notes)) {
                        commits.add(CommitId.of(note));
                    }
                }
                // A ref that does not exist still gets an empty set, so hasNote answers false for
                // it.
                notedCommits.put((Config) notesRef, commits);
            }
        }
        catch (IOException e) {
            throw new GitException(e);
        }
        return new NotesIndex(notedCommits);
    }

    boolean hasNote(@NotNull Config notesRef, @NotNull CommitId commit)
    {
        // The ref must be one passed to create: for any other ref get returns null and this throws
        // NullPointerException.
        return notedCommits.get(notesRef).contains(commit);
    }

    /**
     * @return the full ref name, as git expands a notes ref.
     */
    @NotNull
    static Config refNameOf(@NotNull Config notesRef)
    {
        String name = notesRef.toString();
        // For example notes/review becomes refs/notes/review, commits becomes refs/notes/commits,
        // and any name already starting with refs/ is kept as it is.
        return name.startsWith("refs/") ? notesRef : Config.fromPath((name.startsWith("notes/") ? "refs/" : "refs/notes/") + name);
    }

    /**
     * @return the commit the notes ref points to, or null if it does not exist.
     */
    @Nullable
    static RevCommit readNotesCommit(@NotNull RevWalk walk, @NotNull Repository repository, @NotNull Config notesRef) throws IOException
    {
        Ref ref = repository.getJGitRepository().exactRef(refNameOf(notesRef).toString());
        // parseCommit throws an IOException if the ref points at an object that is not a commit.
        return ref != null ? walk.parseCommit(ref.getObjectId()) : null;
    }
}
