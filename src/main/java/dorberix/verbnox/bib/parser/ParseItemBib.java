/*
 * Stores one piece of a BibTeX field value as the lexer's token type and text, so a value keeps
 * its spaces and string parts as separate items.
 */
package dorberix.verbnox.bib.parser;

import dorberix.verbnox.bib.lexer.TokenTypeBib;
import dorberix.verbnox.utility.MetaInfo;

public class ParseItemBib {
    public TokenTypeBib type;
    public String value;

    public MetaInfo metaInfo;

    public ParseItemBib(TokenTypeBib type, String value) {
        this.type = type;
        this.value = value;
        this.metaInfo = metaInfo;
    }

    /**
     * Formats the piece as {TYPE: value}, for example {STRING: Smith}.
     */
    @Override
    public String toString() {
        StringBuilder asdf = new StringBuilder();
        asdf.append("{");
        asdf.append(type);
        asdf.append(": ");
        asdf.append(value);
        asdf.append("}");
        return asdf.toString();
    }
}
