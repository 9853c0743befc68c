package dorberix.verbnox.bib.lexer;

/**
 * A token from BibtexLexer: its type and the text it covers.
 */
public class TokenBib {
    private final TokenTypeBib type;
    private final String value;

    public TokenBib(TokenTypeBib type, String value) {
        this.type = type;
        this.value = value;
    }

    public TokenTypeBib getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
