/*
 * Status result listing ShareableResourceData entries; the list is created empty so results can be
 * appended directly.
 */
package dorberix.verbtexpro.backend.model;

import java.util.ArrayList;
import java.util.List;

public class ShareableResourceListResult extends StatusResult {
	
	public List<ShareableResourceData> resources;
	
	public ShareableResourceListResult() {
		resources = new ArrayList<ShareableResourceData>();
	}

}
