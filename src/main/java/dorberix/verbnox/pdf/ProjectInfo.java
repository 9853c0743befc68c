/*
 * Source texts of a project; Parser searches these lists by id for included .tex and .bib files.
 */
package dorberix.verbnox.pdf;

import java.util.List;

import dorberix.verbtex.backend.model.BibData;
import dorberix.verbtex.backend.model.TextData;

public class ProjectInfo {
    public List<TextData> texFiles;
    public List<BibData> bibFiles;
}
