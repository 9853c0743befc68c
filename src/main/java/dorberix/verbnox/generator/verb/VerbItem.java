/*
 * Holds a \verb argument's text and its item offset past the command.
 */
package dorberix.verbnox.generator.verb;

public class VerbItem {
    public int lookAhead = 0;
    public String text = "";
}
