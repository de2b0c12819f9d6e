/*
 * Configures and shows an SWT save dialog for one file type. The factory stores the filter, title
 * and optional suggested file name. show then builds the dialog on the owner's shell, applies
 * those settings and an optional starting directory, blocks in open, and passes the chosen path to
 * the callback.
 */
package norterex;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Set-up of an SWT file dialog.
 */
public final class FileDialogs
{
    private final FileExtensionFilter filter;
    private final String title;
    private final String fileName;

    private FileDialogs(@NotNull FileExtensionFilter filter, @NotNull String title, @Nullable String fileName)
    {
        super();
        this.filter = filter;
        this.title = title;
        this.fileName = fileName;
    }

    @NotNull
    public static FileDialogs saveFileDialog(@NotNull FileExtensionFilter filter, @NotNull String title, @Nullable String fileName)
    {
        return new FileDialogs(filter, title, fileName);
    }

    /**
     * Shows the dialog on the UI thread and hands on the selected file; Cancel does nothing.
     */
    public void show(@Nullable Path directory, @NotNull UiContext owner, @NotNull Consumer<Path> onSelected)
    {
        FileDialog dialog = new FileDialog(owner.getShell(), SWT.SAVE);
        dialog.setText(title);
        // The visible filter name joins description and pattern, e.g. "HTML files (*.html)", while
        // the extension filter uses the pattern alone.
        dialog.setFilterNames(new String[]{filter.description() + " (" + filter.pattern() + ")"});
        dialog.setFilterExtensions(new String[]{filter.pattern()});
        // SWT asks the user to confirm before replacing an existing file.
        dialog.setOverwrite(true);
        if (fileName != null) {
            dialog.setFileName(fileName);
        }
        if (directory != null) {
            dialog.setFilterPath(directory.toString());
        }
        // open yields null on cancel, which is why the callback runs only for a real selection.
        String file = dialog.open();
        if (file != null) {
            onSelected.accept(Path.of(file));
        }
    }
}
