/*
 * Adds notes by writing a new notes commit on top of the ref's current commit, and deletes whole
 * notes refs. A write reads the existing note map, sets the note, writes the tree and commit, and
 * flushes the objects. It then moves the ref only if the ref still points where it did when read.
 * Ref names go through NotesIndex.refNameOf, so short names work.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * Writes and deletes git notes.
 */
final class NotesWriter
{
    private final Repository repository;

    NotesWriter(@NotNull Repository repository)
    {
        super();
        this.repository = repository;
    }

    void writeNote(@NotNull Config notesRef, @NotNull CommitId commit, @NotNull String text, boolean overwrite, @NotNull NoteWriteMode mode) throws GitException
    {
        String name = NotesIndex.refNameOf(notesRef).toString();
        try (RevWalk walk = new RevWalk(repository.getJGitRepository());
             ObjectInserter inserter = repository.getJGitRepository().newObjectInserter()) {
            RevCommit base = NotesIndex.readNotesCommit(walk, repository, notesRef);
            NoteMap map = base != null ? NoteMap.read(walk.getObjectReader(), base) : NoteMap.newEmptyMap();
            // With overwrite off, an existing note for the commit is left unchanged, and nothing
            // is written or reported.
            if (!overwrite && map.contains(commit.getHash())) {
                return;
            }
            // The text is stored as a blob through the inserter, replacing any note already there
            // for this commit.
            map.set(commit.getHash(), text, inserter);
            CommitBuilder builder = new CommitBuilder();
            builder.setTreeId(map.writeTree(inserter));
            // The first notes commit on a ref has no parent.
            if (base != null) {
                builder.setParentId(base);
            }
            PersonIdent ident = new PersonIdent(repository.getJGitRepository());
            builder.setAuthor(ident);
            builder.setCommitter(ident);
            builder.setMessage(mode.commitMessage);
            ObjectId id = inserter.insert(builder);
            // The objects must be stored before the ref is moved to point at them.
            inserter.flush();
            RefUpdate update = repository.getJGitRepository().updateRef(name);
            // zeroId requires the ref to be still absent. If another writer moved the ref after it
            // was read, the update is not applied and the check below throws, so that writer's
            // note is kept.
            update.setExpectedOldObjectId(base != null ? base : ObjectId.zeroId());
            update.setNewObjectId(id);
            RefUpdate.Result result = update.update(walk);
            // NEW means the ref was created and FAST_FORWARD means it moved to a new commit whose
            // parent is base; every other result is an error.
            if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FAST_FORWARD) {
                throw new GitException("Failed to update " + name + ": " + result);
            }
        }
        catch (IOException e) {
            throw new GitException(e);
        }
    }

    void dropNotes(@NotNull Config notesRef) throws GitException
    {
        String name = NotesIndex.refNameOf(notesRef).toString();
        try {
            // A missing ref counts as already dropped.
            if (repository.getJGitRepository().exactRef(name) == null) {
                return;
            }
            RefUpdate update = repository.getJGitRepository().updateRef(name);
            update.setForceUpdate(true);
            RefUpdate.Result result = update.delete();
            // For a forced delete, FORCED is the success result.
            if (result != RefUpdate.Result.FORCED) {
                throw new GitException("Failed to delete " + name + ": " + result);
            }
        }
        catch (IOException e) {
            throw new GitException(e);
        }
    }
}
