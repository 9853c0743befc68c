/*
 * Holds a text and a count returned by ParseItemUtility.getText; Parser reads only the text.
 */
package dorberix.verbnox.parser;

public class TextInfo {
    public String text;
    public int argCount;

    public TextInfo(String text, int argCount) {
        this.text = text;
        this.argCount = argCount;
    }
}
