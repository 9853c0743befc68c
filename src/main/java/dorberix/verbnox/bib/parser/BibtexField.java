package dorberix.verbnox.bib.parser;

import java.util.List;

/**
 * One name = value pair of an entry. The values are the value's tokens in source order, without
 * the enclosing braces or quotes.
 */
public class BibtexField {
    private final String name;
    private final List<ParseItemBib> values;

    public BibtexField(String name, List<ParseItemBib> values) {
        this.name = name;
        this.values = values;
    }

    public List<ParseItemBib> getValues() {
        return values;
    }
}
