/*
 * Token from the lexer: its kind, its literal text and where it sits in the source string.
 */
package dorberix.verbnox.lexer;

public class Token {
    public final TokenType type;
    public final String value;
    /**
     * Offset of the first character in the string given to the lexer.
     */
    public int indexStart;
    public int length;

    public Token(TokenType type, String value, int indexStart, int length) {
        this.type = type;
        this.value = value;
        this.indexStart = indexStart;
        this.length = length;
    }

    @Override
    public String toString() {
        if (type == TokenType.TEXT) {
            return "[TEXT: " + value + "]";
        } else if (type == TokenType.COMMENT) {
            return "[COMMENT]";
        }
        return "[" + type + ": " + value + "]";
    }
}
