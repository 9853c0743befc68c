/*
 * Status result that also carries a user id, zero until set.
 */
package dorberix.verbtexpro.backend.model;

public class AddShareResult extends StatusResult {
	
	public long userId;
	
	public AddShareResult() {
		userId = 0L;
	}

}
