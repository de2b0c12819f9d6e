/*
 * Keeps an in-memory index of notes read from each annotation's notes ref, so a note can be found
 * by commit id, by its diff-hash property or by the essentials hash of the commit's trees and diff
 * options. loadNotes fills the map for the given annotations, replacing earlier entries of each
 * one, and the find methods read it with keys pairing the annotation id with one lookup value.
 * essentialsOf computes the essentials hash for loadNotes and is static, so it needs no loaded
 * store.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored notes per annotation, found by commit, diff hash or essentials. Used by the serial queue only.
 */
final class NoteStore
{
    // keyed by (annotation id, CommitId | diff hash String | CommitEssentials)
    private final Map<Pair, StoredNote> notes = new HashMap<>();

    void loadNotes(@NotNull List<AnnotationConfig> annotations, @NotNull CommitCache cache) throws GitException
    {
        try (RevWalk walk = new RevWalk(cache.getRepository().getJGitRepository())) {
            ObjectReader reader = walk.getObjectReader();
            for (AnnotationConfig a : annotations) {
                // Annotations without a notes ref are skipped and keep any entries they already
                // had.
                if (a.getNotesRef() == null) {
                    continue;
                }
                // Old entries of this annotation go first, so notes removed from the ref vanish;
                // if the ref has no commit the annotation is left with none.
                notes.keySet().removeIf(key -> key.first.equals(a.getId()));
                RevCommit notesCommit = NotesIndex.readNotesCommit(walk, cache.getRepository(), a.getNotesRef());
                if (notesCommit == null) {
                    continue;
                }
                // Each note is stored under up to three keys, all pointing to the same StoredNote
                // instance.
                for (Note n : NoteMap.read(reader, notesCommit)) {
                    StoredNote note = new StoredNote(new String(reader.open(n.getData()).getBytes(), StandardCharsets.UTF_8));
                    CommitId commit = CommitId.of(n);
                    notes.put(new Pair(a.getId(), commit), note);
                    // The text is parsed only for its diff-hash property; notes without one get no
                    // diff-hash key.
                    String diffHash = NoteText.parse(note.getText()).getProperty("diff-hash");
                    if (diffHash != null) {
                        notes.put(new Pair(a.getId(), diffHash), note);
                    }
                    try {
                        notes.put(new Pair(a.getId(), essentialsOf(commit, cache, a)), note);
                    }
                    catch (GitException e) {
                        // A commit missing from the repository only skips the essentials key,
                        // since the other keys are already stored; any other Git failure aborts
                        // the load, leaving annotations handled so far loaded.
                        if (!(e.getCause() instanceof MissingObjectException)) {
                            throw e;
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // I/O failures while reading the notes ref or note blobs are wrapped as GitException.
            throw new GitException(e);
        }
    }

    @Nullable
    StoredNote getNote(@NotNull AnnotationConfig a, @NotNull CommitId commit)
    {
        return notes.get(new Pair(a.getId(), commit));
    }

    @Nullable
    StoredNote findByEssentials(@NotNull AnnotationConfig a, @NotNull CommitEssentials e)
    {
        return notes.get(new Pair(a.getId(), e));
    }

    @Nullable
    StoredNote findByDiffHash(@NotNull AnnotationConfig a, @NotNull String diffHash)
    {
        return notes.get(new Pair(a.getId(), diffHash));
    }

    /**
     * @return the hash of the trees and options that fix the commit's diff.
     */
    @NotNull
    static CommitEssentials essentialsOf(@NotNull CommitId commit, @NotNull CommitCache cache, @NotNull AnnotationConfig a) throws GitException
    {
        Commit c = cache.getCommit(commit);
        // A root commit uses "-" as the parent tree, and a merge uses only its first parent.
        String parentTree = c.getParentCount() > 0 ? cache.getCommit(c.getParentIds().getFirst()).getTreeId().name() : "-";
        // Example: tree T, parent tree P and options O give the text "T P O", which is then
        // hashed; changing the diff options changes the key even when the trees are the same.
        String essentials = c.getTreeId().name() + ' ' + parentTree + ' ' + a.getDiffOptions();
        try {
            return new CommitEssentials(TextUtil.toHex(MessageDigest.getInstance("SHA-256").digest(essentials.getBytes(StandardCharsets.UTF_8)), false));
        }
        catch (NoSuchAlgorithmException e) {
            throw new AssertionFailure(e);
        }
    }
}
