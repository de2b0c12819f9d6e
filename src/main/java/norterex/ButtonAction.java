/*
 * Button action kinds; CLOSE is the only constant defined.
 */
package norterex;

public enum ButtonAction
{
    CLOSE
}
