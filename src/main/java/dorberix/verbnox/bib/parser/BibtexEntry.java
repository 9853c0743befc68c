/*
 * Holds one parsed BibTeX entry: its type and citation key, fixed at construction, and a mutable
 * list of fields that BibtexParser appends to as it reads them.
 */
package dorberix.verbnox.bib.parser;

import java.util.ArrayList;
import java.util.List;

public class BibtexEntry {
    public int number = 0;
    private final String type;
    private final String reference;
    public List<BibtexField> fields;
    public BibtexEntry(String type, String reference) {
        this.type = type;
        this.reference = reference;
        this.fields = new ArrayList<>();
    }

    public String getReference() {
        return reference;
    }

    public String getType() {
        return type;
    }
}
