/*
 * Kinds of lexer tokens and parse items; the lexer never emits BLOCK or EOF.
 */
package dorberix.verbnox.lexer;

public enum TokenType {
    COMMAND,
    L_CURLY,
    R_CURLY,
    L_BRACKET,
    R_BRACKET,
    BLOCK,
    TEXT,
    SPACE,
    COMMENT,
    PIPE,
    EOF,
    MATH,
    SUPER_SCRIPT,
    SUB_SCRIPT
}
