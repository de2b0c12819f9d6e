/*
 * Names a way of writing notes and holds the commit message that every notes commit written in
 * that mode carries.
 */
package norterex;

enum NoteWriteMode
{
    DEFAULT("Notes added by NorteRex");

    final String commitMessage;

    NoteWriteMode(String commitMessage)
    {
        this.commitMessage = commitMessage;
    }
}
