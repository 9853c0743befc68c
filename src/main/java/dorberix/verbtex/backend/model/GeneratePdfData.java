/*
 * Request for a PDF build from tex texts and bibliography data; both lists start empty.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbtex.common.utility.Constant;

public class GeneratePdfData {
    public int type = 1;
    public int bibType = 1;
    public List<TextData> tex = new ArrayList<>();
    public BibData bib = null;
    public List<BibData> bibFiles = new ArrayList<>();

    /**
     * Pre-fills bib with the default file id and empty text, so it starts non-null.
     */
    public GeneratePdfData() {
        BibData b = new BibData();
        b.id = Constant.DOCUMENT_BIB_DEFAULT_FILENAME;
        b.text = "";
        bib = b;
    }
}
