/*
 * Token kinds that BibtexLexer emits and BibtexParser matches on.
 */
package dorberix.verbnox.bib.lexer;

public enum TokenTypeBib {
    SPACE,
    ENTRY_TYPE,
    EQUALS,
    L_CURLY,
    R_CURLY,
    QUOTE,
    COMMA,
    STRING
}
