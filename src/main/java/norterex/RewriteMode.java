/*
 * Single constant DEFAULT, whose only data is the label string in reflogMessage.
 */
package norterex;

enum RewriteMode
{
    DEFAULT("NorteRex: reword commit messages");

    final String reflogMessage;

    RewriteMode(String reflogMessage)
    {
        this.reflogMessage = reflogMessage;
    }
}
