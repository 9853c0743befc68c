/*
 * Splits BibTeX source text into a flat list of tokens in one left-to-right pass, with
 * currentPosition shared by tokenize and its helpers. Each of the characters { } " = , and each
 * whitespace character becomes its own token. '@' starts an entry-type token. Every other run of
 * characters is gathered into a STRING token, which is emitted when a delimiter or the end of
 * input is reached. tokenize reads from wherever currentPosition stands, so a second call on the
 * same lexer returns an empty list.
 */
package dorberix.verbnox.bib.lexer;

import java.util.ArrayList;
import java.util.List;

public class BibtexLexer {
    private String input;
    /**
     * Index of the next character to read; tokenize and the helpers all advance it and leave it on
     * the first character they did not consume.
     */
    private int currentPosition;

    public BibtexLexer(String input) {
        this.input = input;
        currentPosition = 0;
    }

    private String parseEntryType() {
        StringBuilder sb = new StringBuilder();
        currentPosition++;
        while (currentPosition < input.length()) {
            char currentChar = input.charAt(currentPosition);
            if (!Character.isWhitespace(currentChar) && currentChar != '{') {
                sb.append(currentChar);
                currentPosition++;
            }
            else {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Reads a run of letters, digits, '_' and '.' starting at currentPosition and stops on the
     * first other character without consuming it; it returns an empty string if the first
     * character already fails.
     */
    private String parseIdentifier() {
        StringBuilder sb = new StringBuilder();
        while (currentPosition < input.length()) {
            char currentChar = input.charAt(currentPosition);
            if (Character.isLetterOrDigit(currentChar) || currentChar == '_' || currentChar == '.') {
                sb.append(currentChar);
                currentPosition++;
            }
            else {
                break;
            }
        }
        return sb.toString();
    }

    public List<TokenBib> tokenize() {
        List<TokenBib> tokens = new ArrayList<>();
        // Collects the characters of the pending STRING token; each delimiter branch below first
        // emits and resets it, so text is never merged across a delimiter.
        StringBuilder tokenValueBuilder = new StringBuilder();

        while (currentPosition < input.length()) {
            char currentChar = input.charAt(currentPosition);

            if (Character.isWhitespace(currentChar)) {
                if (tokenValueBuilder.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, tokenValueBuilder.toString()));
                    tokenValueBuilder = new StringBuilder();
                }
                // Each whitespace character, including tabs and newlines, yields its own SPACE
                // token with value " ", so a run of whitespace gives several SPACE tokens.
                tokens.add(new TokenBib(TokenTypeBib.SPACE, " "));
            } else if (currentChar == '{') {
                if (tokenValueBuilder.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, tokenValueBuilder.toString()));
                    tokenValueBuilder = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.L_CURLY, "{"));
            } else if (currentChar == '}') {
                if (tokenValueBuilder.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, tokenValueBuilder.toString()));
                    tokenValueBuilder = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.R_CURLY, "}"));
            } else if (currentChar == '"') {
                if (tokenValueBuilder.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, tokenValueBuilder.toString()));
                    tokenValueBuilder = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.QUOTE, "\""));
            } else if (currentChar == '=') {
                if (tokenValueBuilder.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, tokenValueBuilder.toString()));
                    tokenValueBuilder = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.EQUALS, "="));
            } else if (currentChar == ',') {
                if (tokenValueBuilder.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, tokenValueBuilder.toString()));
                    tokenValueBuilder = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.COMMA, ","));
            } else if (currentChar == '@') {
                if (tokenValueBuilder.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, tokenValueBuilder.toString()));
                    tokenValueBuilder = new StringBuilder();
                }
                String entryType = parseEntryType();
                tokens.add(new TokenBib(TokenTypeBib.ENTRY_TYPE, entryType));
                // Skips the shared increment below, because parseEntryType already moved
                // currentPosition past the type name; the '{' it stopped on is then lexed
                // normally. Example: "@misc{k," gives ENTRY_TYPE misc, L_CURLY, STRING k, COMMA.
                continue;
            } else {
                // Everything else, including backslashes, digits and '#', becomes part of the
                // pending STRING.
                tokenValueBuilder.append(currentChar);
            }

            currentPosition++;
        }

        // Emits text that runs to the end of input with no delimiter after it; an empty input
        // gives an empty list.
        if (tokenValueBuilder.length() > 0) {
            tokens.add(new TokenBib(TokenTypeBib.STRING, tokenValueBuilder.toString()));
        }

        return tokens;
    }
}
