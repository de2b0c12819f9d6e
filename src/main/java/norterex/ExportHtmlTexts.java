/*
 * Supplies the localized label and tooltip text for an action that exports a file comparison as
 * HTML.
 */
package norterex;

final class ExportHtmlTexts
{
    private ExportHtmlTexts()
    {
    }

    static String getName()
    {
        return Messages.localize("Export as HTML...");
    }

    static String getToolTip()
    {
        return Messages.localize("Export the file compare as HTML file");
    }
}
