/*
 * Builds real repositories with the git command line in a temporary directory, runs StatusScanner
 * over them and compares a flat summary of what it reports. scan turns every status sent to the
 * sink into a sorted map entry: files map to working and index state plus any LFS state,
 * directories get a "/" suffix and submodules an "@" suffix. It also checks that each sent path is
 * contained in the returned ScanResult. scanner loads the index once and builds a scanner over the
 * whole repository; most checks create a new scanner so that checks of paths across scans don't
 * mix ranges. The remaining tests call StatusScanner's static helpers for LFS, the excludes file
 * and error classification directly.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusScannerTest
{
    /**
     * The empty path stands for the repository root in range maps.
     */
    private static final Config ROOT = Config.fromPath("");

    @TempDir
    Path tmp;

    @Test
    void scanReportsEveryKindOfChange() throws Exception
    {
        Path root = tmp.resolve("repo");
        // A separate one-commit repository serves as the clone source for both nested
        // repositories.
        git(tmp, "init", "-q", "other");
        write(tmp.resolve("other"), "o.txt", "o");
        commit(tmp.resolve("other"));
        git(tmp, "init", "-q", "repo");
        for (String file : List.of("a.txt", "d.txt", "e.txt", "f.sh", "dir/g.txt")) {
            write(root, file, file);
        }
        write(root, ".gitignore", "*.log\n");
        // "sub" is cloned before the commit, so it is committed as a submodule entry; "sub2" comes
        // after it and stays an untracked nested repository.
        git(tmp, "clone", "-q", "other", "repo/sub");
        commit(root);
        git(tmp, "clone", "-q", "other", "repo/sub2");
        write(root.resolve("sub"), "o.txt", "moved");
        // A new commit inside "sub" moves its HEAD away from the recorded commit, so it is
        // reported as modified.
        git(root.resolve("sub"), "commit", "-qam", "m");
        write(root, "a.txt", "edited");
        write(root, "b.txt", "b");
        git(root, "add", "b.txt");
        write(root, "c.txt", "c");
        write(root, "x.log", "x");
        write(root, "newdir/n.txt", "n");
        // Each following change gives one state: a deleted tracked file is "missing", a file
        // removed only from the index is "untracked removed", a mode change is "modified".
        Files.delete(root.resolve("d.txt"));
        git(root, "rm", "-q", "--cached", "e.txt");
        Files.setPosixFilePermissions(root.resolve("f.sh"), PosixFilePermissions.fromString("rwxr-xr-x"));

        StatusScanner.enableAssertions();
        StatusScanner scanner = scanner(root);
        Map<String, String> all = scan(scanner, root, Map.of(ROOT, PathState.RECURSIVE));
        assertEquals("{.gitignore=unchanged unchanged, /=tracked, a.txt=contentModified unchanged, b.txt=unchanged added, "
                     + "c.txt=untracked null, d.txt=missing unchanged, dir/=tracked, dir/g.txt=unchanged unchanged, "
                     + "e.txt=untracked removed, f.sh=modified unchanged, newdir/=untracked, newdir/n.txt=untracked null, "
                     + "sub2@=untracked, sub@=modified, x.log=ignored null}", all.toString());
        // "sub" is the only entry expected in the LFS dirty set.
        assertEquals(Set.of(Config.fromPath("sub")), scanner.getLfsDirtyFiles());

        // the stat data was refreshed: a second scan gives the same
        assertEquals(all, scan(scanner, root, Map.of(ROOT, PathState.RECURSIVE)));
        // The first scan left nothing to write back, so the scanner is not dirty.
        assertFalse(scanner.isDirty());

        // (a new scanner per range: with assertions on, a scanner checks the paths sent by all its scans)
        Map<String, String> flat = new TreeMap<>(all);
        // A flat range reports only direct children of the root, so entries inside "dir" and
        // "newdir" drop out.
        flat.keySet().removeAll(List.of("dir/g.txt", "newdir/n.txt"));
        assertEquals(flat, scan(scanner(root), root, Map.of(ROOT, PathState.FLAT)));
        // An empty range over "dir" reports only the directory entry itself.
        assertEquals(Map.of("dir/", "tracked"), scan(scanner(root), root, Map.of(Config.fromPath("dir"), PathState.EMPTY)));
        assertEquals(Map.of("dir/", "tracked", "dir/g.txt", "unchanged unchanged"),
                     scan(scanner(root), root, Map.of(Config.fromPath("dir"), PathState.RECURSIVE)));

        // stale stat data that cannot be written back while the index is locked
        Path gitignore = root.resolve(".gitignore");
        // Moving the mtime back 10 seconds makes the index's stat data stale while the content
        // stays the same.
        Files.setLastModifiedTime(gitignore, FileTime.fromMillis(Files.getLastModifiedTime(gitignore).toMillis() - 10000));
        Path lock = root.resolve(".git/index.lock");
        // While index.lock exists the refreshed stat data can't be written, so the scanner stays
        // dirty; the scan after removing the lock writes it and clears the flag.
        Files.createFile(lock);
        assertEquals(all, scan(scanner, root, Map.of(ROOT, PathState.RECURSIVE)));
        assertTrue(scanner.isDirty());
        Files.delete(lock);
        scan(scanner, root, Map.of(ROOT, PathState.RECURSIVE));
        assertFalse(scanner.isDirty());
    }

    @Test
    void scanHonoursIgnoreFilesSparseCheckoutAndUntrackedSetting() throws Exception
    {
        Path root = tmp.resolve("repo");
        git(tmp, "init", "-q", "repo");
        write(root, "a.txt", "a");
        write(root, "dir/g.txt", "g");
        commit(root);
        write(root, ".git/info/exclude", "*.tmp\n");
        write(root, "my-ignore", "*.bak\n");
        // A relative excludes file path is resolved against the repository root, so "my-ignore" in
        // the work tree applies and is itself untracked.
        git(root, "config", "core.excludesFile", "my-ignore");
        // With "normal" an untracked directory is reported as a whole, without its files.
        git(root, "config", "status.showUntrackedFiles", "normal");
        write(root, "y.tmp", "y");
        write(root, "z.bak", "z");
        write(root, "newdir/n.txt", "n");
        // The skip-worktree flag makes the deleted file and its removed directory show as
        // "skipped" instead of missing.
        git(root, "update-index", "--skip-worktree", "dir/g.txt");
        Files.delete(root.resolve("dir/g.txt"));
        Files.delete(root.resolve("dir"));

        String visible = "/=tracked, a.txt=unchanged unchanged, ";
        String rest = "my-ignore=untracked null, newdir/=untracked, y.tmp=ignored null, z.bak=ignored null}";
        assertEquals("{" + visible + "dir/=skipped, dir/g.txt=skipped unchanged, " + rest,
                     scan(scanner(root), root, Map.of(ROOT, PathState.RECURSIVE)).toString());

        // Excluding /dir/ in the sparse-checkout file removes both skipped entries from the
        // result.
        write(root, ".git/info/sparse-checkout", "/*\n!/dir/\n");
        assertEquals("{" + visible + rest, scan(scanner(root), root, Map.of(ROOT, PathState.RECURSIVE)).toString());
    }

    @Test
    void scanReportsLfsStatesAndLfsHelpersWork() throws Exception
    {
        Path root = tmp.resolve("repo");
        git(tmp, "init", "-q", "repo");
        write(root, ".gitattributes", "*.bin filter=lfs\n");
        commit(root);
        // A clean filter must be configured for the lfs filter attribute to take effect.
        git(root, "config", "filter.lfs.clean", "git-lfs clean -- %f");
        String pPointer = pointer("p content");
        String rPointer = pointer("r content");
        // Blobs are staged without a commit, so each index state is "added".
        addBlob(root, "p.bin", pPointer);
        ObjectId pointerId = addBlob(root, "r.bin", rPointer);
        ObjectId plainId = addBlob(root, "n.bin", "not a pointer");
        write(root, "p.bin", pPointer);
        // r.bin is staged as a pointer but holds the real content in the work tree; p.bin holds
        // the pointer in both, and n.bin holds a non-pointer blob in both.
        write(root, "r.bin", "r content");
        write(root, "n.bin", "not a pointer");

        assertEquals("{.gitattributes=unchanged unchanged, /=tracked, n.bin=contentModified added expected, "
                     + "p.bin=unchanged added unexpanded, r.bin=unchanged added tracked}",
                     scan(scanner(root), root, Map.of(ROOT, PathState.RECURSIVE)).toString());

        Repository repository = new Repository(root);
        List<List<Config>> refreshed = new ArrayList<>();
        StatusScanner.refreshLfsState(repository, refreshed::add);
        // Both files staged with pointers are expected in one batch, and the plain n.bin is not.
        assertEquals(List.of(List.of(Config.fromPath("p.bin"), Config.fromPath("r.bin"))), refreshed);

        // A pointer-shaped blob whose oid is not a hex hash.
        ObjectId corruptId = blob(root, "version https://git-lfs.github.com/spec/v1\noid sha256:xyz\nsize 1\n");
        try (LfsStore store = LfsStore.open(root, null, repository.getProperties())) {
            assertTrue(StatusScanner.isValidLfsPointerFile(pointerId, store));
            assertFalse(StatusScanner.isValidLfsPointerFile(plainId, store));
            assertFalse(StatusScanner.isValidLfsPointerFile(corruptId, store));
            // The store reports an LFS directory only once .git/lfs exists.
            assertFalse(StatusScanner.isLfsDirectory(store));
            Files.createDirectory(root.resolve(".git/lfs"));
            assertTrue(StatusScanner.isLfsDirectory(store));
        }
    }

    @Test
    void findsExcludesFileAndClassifiesErrors() throws Exception
    {
        org.eclipse.jgit.lib.Config config = new org.eclipse.jgit.lib.Config();
        ConfigFile settings = new ConfigFile(config);
        RepoProperties properties = new RepoProperties(FS.DETECTED);
        config.setString("core", null, "excludesFile", "~/ignore");
        // "~/" is resolved against the user home and a relative name against the given directory.
        assertEquals(FS.DETECTED.userHome().toPath().resolve("ignore"), StatusScanner.findExcludesFile(tmp, settings, properties));
        config.setString("core", null, "excludesFile", "ignore");
        assertEquals(tmp.resolve("ignore"), StatusScanner.findExcludesFile(tmp, settings, properties));
        config.unset("core", null, "excludesFile");
        Path xdg = SystemReader.getInstance().getXdgConfigDirectory(FS.DETECTED).resolve("git/ignore");
        // With no setting, the XDG git/ignore file is returned only if it exists, otherwise null.
        assertEquals(Files.exists(xdg) ? xdg : null, StatusScanner.findExcludesFile(tmp, settings, properties));

        // Access denied, missing files and file system loops count as ignorable; a plain
        // IOException does not.
        assertTrue(StatusScanner.isIgnorableError(tmp, new AccessDeniedException("x")));
        assertTrue(StatusScanner.isIgnorableError(tmp, new NoSuchFileException("x")));
        assertTrue(StatusScanner.isIgnorableError(tmp, new FileSystemLoopException("x")));
        assertFalse(StatusScanner.isIgnorableError(tmp, new IOException("x")));
    }

    private static StatusScanner scanner(Path root) throws Exception
    {
        // The callback fails the test if the loader ever invokes it.
        Index index = StatusScanner.loadIndex(List.of(), new Repository(root), paths -> fail());
        return StatusScanner.createScanner(new ScanContext(Map.of(ROOT, PathState.RECURSIVE)), () -> index);
    }

    /**
     * @return path (directories with '/', submodules with '@') to working and index state (LFS state appended).
     */
    private static Map<String, String> scan(StatusScanner scanner, Path root, Map<Config, PathState> ranges)
    {
        Map<String, String> seen = new TreeMap<>();
        List<Config> sent = new ArrayList<>();
        ScanResult result = scanner.scanAndSend(new PathRanges(ranges, root), new StatusSink() {
            @Override
            public void send(FileStatus status)
            {
                StateKind lfs = status.getLfsStatus().getState();
                seen.put(status.getPath().toString(), status.getWorkingStatus().getState() + " "
                        + Nullables.map(status.getIndexStatus(), IndexStatus::getKind) + (lfs != null ? " " + lfs : ""));
                sent.add(status.getPath());
            }

            @Override
            public void send(EntryStatus status, PathState state)
            {
                seen.put(status.getPath() + "/", status.getAction().getName());
                sent.add(status.getPath());
            }

            @Override
            public void send(SubmoduleStatus status)
            {
                seen.put(status.getPath() + "@", status.getStatus().name());
                sent.add(status.getPath());
            }
        });
        // Every path handed to the sink must also be part of the scan result.
        sent.forEach(path -> assertTrue(result.contains(path), path.toString()));
        return seen;
    }

    private static String pointer(String content) throws Exception
    {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
        // Builds LFS pointer text from the SHA-256 of the content as lowercase hex and its size;
        // length() equals the byte count only for ASCII content.
        return "version https://git-lfs.github.com/spec/v1\noid sha256:" + HexFormat.of().formatHex(hash) + "\nsize " + content.length() + "\n";
    }

    private static ObjectId addBlob(Path root, String path, String content) throws Exception
    {
        ObjectId id = blob(root, content);
        // Stages the blob as a regular file with mode 100644 without touching the work tree.
        git(root, "update-index", "--add", "--cacheinfo", "100644," + id.name() + "," + path);
        return id;
    }

    private static ObjectId blob(Path root, String content) throws Exception
    {
        // The temporary file lies next to the repository so it never appears in the scanned work
        // tree.
        Path file = Files.writeString(root.resolveSibling("blob"), content);
        // --no-filters stores the raw content, so pointer text is not passed through the clean
        // filter.
        return ObjectId.fromString(git(root, "hash-object", "-w", "--no-filters", file.toString()));
    }

    private static void write(Path root, String path, String content) throws IOException
    {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private static void commit(Path dir) throws Exception
    {
        git(dir, "add", ".");
        git(dir, "commit", "-qm", "c");
    }

    private static String git(Path dir, String... args) throws Exception
    {
        // The user identity is passed with -c so commits succeed without any global git
        // configuration.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=test@example.com"));
        command.addAll(List.of(args));
        // stderr is merged into stdout so a failing command's messages end up in the assertion
        // message.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read fully before waiting so the process can't block on a full pipe; trimming
        // leaves just the object id for hash-object.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
