/*
 * Asks the user for a target path in a save dialog and writes the current diff there as HTML.
 * exportHtml is static, so it can run without an action instance; performAction only forwards the
 * stored names, model and UI context to it. Writing happens in the dialog's path callback: a
 * HtmlDiffWriter is created with the model's colors and tab width, filled by the model and closed.
 * An IOException from any of these steps is shown in an error dialog.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Exports the file compare as HTML file.
 */
public final class HtmlExportAction extends BaseAction
{
    private final String leftName;
    private final String rightName;
    private final DiffViewModel options;
    private final UiContext owner;

    public static void exportHtml(final String leftName, final String rightName, final DiffViewModel options, final UiContext owner)
    {
        FileExtensionFilter extension = new FileExtensionFilter(
            "HTML-files",
            "*.html");

        FileDialogs.saveFileDialog(
            extension,
            Messages.localize("Export as HTML-File"),
            null)
        .show(null, owner, new Consumer<Path>() {
            public void accept(Path it) {
                try {
                    HtmlDiffWriter writer = new HtmlDiffWriter(
                        it,
                        leftName,
                        rightName,
                        options.getColors(),
                        options.getTabWidth());

                    // Lines longer than 120 characters are broken into several lines in the HTML.
                    writer.setWrapWidth(120);
                    options.writeTo(writer);
                    // close is where errors stored during writing are thrown, so it has to stay
                    // inside the try.
                    writer.close();
                }
                catch (IOException ex) {
                    // The message names the file through PathUtil.toDisplayString and adds the
                    // exception's own message as details.
                    MessageDialogs.showError(
                        "scFileCompareExportAsHtmlFailed",
                        "Export as HTML-File",
                        "While writing the file\n" +
                        PathUtil.toDisplayString(it) + "\n" +
                        "an error occurred.",
                        "Details: " + ex.getMessage(),
                        false,
                        owner);
                }
            }});
    }

    public HtmlExportAction(
        @NotNull DiffViewModel options,
        @NotNull String leftName,
        @NotNull String rightName,
        @NotNull UiContext owner)
    {
        super();
        this.options = options;
        this.leftName = leftName;
        this.rightName = rightName;
        this.owner = owner;

        setName(ExportHtmlTexts.getName());
        setToolTip(ExportHtmlTexts.getToolTip());
    }

    @Override
    protected void performAction()
    {
        exportHtml(leftName, rightName, options, owner);
    }
}
