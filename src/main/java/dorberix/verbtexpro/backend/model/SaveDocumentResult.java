/*
 * Status result after a save: a timestamp, two ResourceData lists created empty, and an
 * isBibChange flag that starts false.
 */
package dorberix.verbtexpro.backend.model;

import java.util.ArrayList;
import java.util.List;

public class SaveDocumentResult extends StatusResult {
	
	public long timestamp;
	public List<ResourceData> tex;
	public boolean isBibChange;;
	public List<ResourceData> texChanges;
	
	public SaveDocumentResult() {
		timestamp = 0L;
		tex = new ArrayList<ResourceData>();
		isBibChange = false;
		texChanges = new ArrayList<ResourceData>();
	}

}
