/*
 * Text style settings: a text size and an int typeface, both defaulting to zero.
 */
package dorberix.verbnox;

public class Paint {
    public float textSize = 0;
    public int typeface = 0;
}
