/*
 * PDF generation input: a type defaulting to 1, an empty TextData list and an optional BibData.
 */
package dorberix.verbtexpro.backend.model;

import java.util.ArrayList;
import java.util.List;

public class GeneratePdfData {
	
	public int type;
	public List<TextData> tex;
	public BibData bib;
	
	public GeneratePdfData() {
		type = 1;
		tex = new ArrayList<TextData>();
		bib = null;
	}

}
