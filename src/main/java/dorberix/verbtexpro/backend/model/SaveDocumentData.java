/*
 * Save request with a TextData list, bib text and a timestamp; the list starts null, unlike in
 * GeneratePdfData.
 */
package dorberix.verbtexpro.backend.model;

import java.util.List;

public class SaveDocumentData {
	
	public List<TextData> tex;
	public String bib;
	public long timestamp;
	
	public SaveDocumentData() {
		tex = null;
		bib = null;
		timestamp = 0L;
	}

}
