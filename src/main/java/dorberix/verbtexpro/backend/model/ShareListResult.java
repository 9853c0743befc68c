/*
 * Status result holding a list of ShareData entries, created empty by the constructor.
 */
package dorberix.verbtexpro.backend.model;

import java.util.ArrayList;
import java.util.List;

public class ShareListResult extends StatusResult {
	
	public List<ShareData> resources;
	
	public ShareListResult() {
		resources = new ArrayList<ShareData>();
	}

}
