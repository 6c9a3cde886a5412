/*
 * Enumerates separator choices: none, tab, space, comma or semicolon.
 */
package app.ble.smart;

public enum Separator {
    NONE,
    TAB,
    SPACE,
    COMMA,
    SEMICOLON
}
