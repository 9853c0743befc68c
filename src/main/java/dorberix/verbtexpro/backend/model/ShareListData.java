/*
 * Request holding one long project id, zero until set.
 */
package dorberix.verbtexpro.backend.model;

public class ShareListData {
	
	public long project;
	
	public ShareListData() {
		project = 0L;
	}

}
