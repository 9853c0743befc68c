/*
 * Horizontal placement options; PositionUtility.getAlignment returns each value except none.
 */
package dorberix.verbnox.pdf;

public enum Alignment {
    none,
    left,
    center,
    right
}
