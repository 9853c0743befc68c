/*
 * Splits source text into tokens with a character-driven state machine: state "0" emits
 * single-character tokens for braces, brackets, spaces, newlines and the special signs and gathers
 * other characters into text runs, state "cmd" gathers a backslash command, and state "comment"
 * gathers a % comment up to the newline. Each token keeps its value, its start offset in the input
 * and its length. Text runs break before any character in tokenChars and wherever the text
 * switches between digits and non-digits, so numbers and the letters beside them come out as
 * separate tokens.
 */
package dorberix.verbnox.lexer;

import java.util.ArrayList;
import java.util.List;

public class Lexer {
    /**
     * Characters that end a text run when they come next; the sentinel newline is among them, so a
     * run at the end of the input is flushed.
     */
    private char[] tokenChars = { '[', ']', '%', '{', '}', '\\', ' ', '\n', '&', '|', '$', '^', '_'};

    private boolean isTokenChar(char c) {
        for (char t : tokenChars) {
            if (c == t)
                return true;
        }
        return false;
    }

    public List<Token> tokenize(String input) {
        // The newline closes any pending text run, command or comment at the end of the input; it
        // is no token of the input itself. The letters after it stay in the buffer and are never
        // emitted. Offsets are still those of the caller's string.
        int end = input.length();
        input += "\nEOF";

        List<Token> tokens = new ArrayList<>();
        String buffer = "";
        // Current mode: "0" between tokens, "cmd" after a backslash, "comment" after %.
        String state = "0";
        // Start offset of the token being gathered, or -1 when none is.
        int indexStart = -1;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (state.equals("0")) {
                if (c == '\\') {
                    buffer = "" + c;
                    indexStart = i;
                    state = "cmd";
                    continue;
                } else if (c == '{') {
                    // Any run before this character was already emitted, because the character is
                    // in tokenChars and ended it.
                    Token token = new Token(TokenType.L_CURLY, "" + c, i, ("" + c).length());
                    tokens.add(token);
                    buffer = "";
                    continue;
                } else if (c == '}') {
                    Token token = new Token(TokenType.R_CURLY, "" + c, i, ("" + c).length());
                    tokens.add(token);
                    buffer = "";
                    continue;
                } else if (c == '[') {
                    Token token = new Token(TokenType.L_BRACKET, "" + c, i, ("" + c).length());
                    tokens.add(token);
                    buffer = "";
                    continue;
                } else if (c == ']') {
                    Token token = new Token(TokenType.R_BRACKET, "" + c, i, ("" + c).length());
                    tokens.add(token);
                    buffer = "";
                    continue;
                } else if (c == ' ' || c == '\n') {
                    if (i < end)
                        tokens.add(new Token(TokenType.SPACE, "" + c, i, ("" + c).length()));
                    buffer = "";
                    continue;
                } else if (c == '&'){
                    //tab
                    tokens.add(new Token(TokenType.TEXT, "" + c, i, ("" + c).length()));
                    buffer = "";
                    continue;
                }
                else if (c == '$'){
                    //math
                    tokens.add(new Token(TokenType.MATH, "" + c, i, ("" + c).length()));
                    buffer = "";
                    continue;
                }
                else if (c == '^'){
                    //superscript
                    tokens.add(new Token(TokenType.SUPER_SCRIPT, "" + c, i, ("" + c).length()));
                    buffer = "";
                    continue;
                }
                else if (c == '_'){
                    //subscript
                    tokens.add(new Token(TokenType.SUB_SCRIPT, "" + c, i, ("" + c).length()));
                    buffer = "";
                    continue;
                }
                else if(c == '|') {
                    //verb delimiter
                    tokens.add(new Token(TokenType.PIPE, "" + c, i, ("" + c).length()));
                    buffer = "";
                    continue;
                } else if (c == '%') {
                    // The % stays as the first character of the comment token's value.
                    buffer = "" + c;
                    indexStart = i;
                    state = "comment";
                    continue;
                }

                // First character of a text run; the offset stays fixed until the run is emitted.
                if (indexStart == -1)
                    indexStart = i;

                // Whitespace other than space and newline, such as a tab, ends a pending run and
                // is dropped, or becomes a SPACE token of its own when no run is pending.
                if (Character.isWhitespace(c)) {
                    if (buffer.length() > 0) {
                        tokens.add(new Token(TokenType.TEXT, buffer, indexStart, buffer.length()));
                        state = "0";
                    } else {
                        tokens.add(new Token(TokenType.SPACE, "" + c, indexStart, ("" + c).length()));
                    }
                    buffer = "";
                    indexStart = -1;
                } else {
                    // Only the final sentinel letter has no next character; 0 is neither a token
                    // character nor a digit, so it stays in the buffer, unemitted.
                    char cNext = 0;
                    if (i < input.length() - 1) {
                        cNext = input.charAt(i+1);
                    }

                    boolean isTokenChar = isTokenChar(cNext);
                    // The run ends before a token character, which the next pass handles in state
                    // 0.
                    if (isTokenChar) {
                        buffer += c;

                        if (Character.isDigit(c)) {
                            tokens.add(new Token(TokenType.TEXT, buffer, indexStart, buffer.length()));
                        } else {
                            tokens.add(new Token(TokenType.TEXT, buffer, indexStart, buffer.length()));
                        }
                        buffer = "";
                        state = "0";
                        indexStart = -1;
                    }
                    else if (Character.isDigit(c) != Character.isDigit(cNext)) {
                        buffer += c;

                        if (Character.isDigit(c)) {
                            tokens.add(new Token(TokenType.TEXT, buffer, indexStart, buffer.length()));
                        } else {
                            tokens.add(new Token(TokenType.TEXT, buffer, indexStart, buffer.length()));
                        }
                        buffer = "";
                        state = "0";
                        indexStart = -1;
                    } else {
                        buffer += c;
                    }
                }
            } else if (state.equals("cmd")) {
                if (indexStart == -1)
                    indexStart = i;

                if (Character.isLetter(c)) {
                    buffer += c;
                    continue;
                } else {
                    // We don't have a letter command => either single character command like \{ or command like \geq1 which
                    // is actually command \geq and number 1.
                    boolean singleCharCommand = false;
                    // Only the backslash is buffered, so the ending character becomes the
                    // command's second character and is consumed; \{, \\ and \( are built this
                    // way.
                    if (buffer.length() == 1) {
                        singleCharCommand = true;
                        buffer += c;
                    }

                    Token token;
                    // Math delimiters become MATH tokens like $; every other command,
                    // one-character ones included, is a COMMAND.
                    if (buffer.equals("\\(") || buffer.equals("\\)") || buffer.equals("\\[") || buffer.equals("\\]")) {
                        // Math segment.
                        token = new Token(TokenType.MATH, buffer, indexStart, buffer.length());
                    } else {
                        token = new Token(TokenType.COMMAND, buffer, indexStart, buffer.length());
                    }
                    tokens.add(token);
                    // A letter command did not use its ending character, so the loop steps back to
                    // read it again in state 0; at input end this rereads the sentinel newline,
                    // which emits nothing.
                    if (!singleCharCommand) {
                        i--;
                    }
                }
                buffer = "";
                state = "0";
                indexStart = -1;
            } else if (state.equals("comment")) {
                if (indexStart == -1)
                    indexStart = i;

                // Everything up to the newline, spaces and braces included, belongs to the
                // comment.
                if (c != '\n') {
                    buffer += c;
                    continue;
                }
                // We reach the end of the comment, present as comment token.
                Token token = new Token(TokenType.COMMENT, buffer, indexStart, buffer.length());
                tokens.add(token);
                buffer = "";
                state = "0";
                indexStart = -1;
            }
        }
        return tokens;
    }
}
