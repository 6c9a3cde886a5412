/*
 * Enumerates the line-ending choices: none, LF, CR, tab, CR+LF.
 */
package app.ble.smart;

public enum LineEnding {
    NONE,
    LF,
    CR,
    TAB,
    CRnLF
}
