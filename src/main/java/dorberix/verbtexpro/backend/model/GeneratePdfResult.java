/*
 * Status result with a file string, its size and a log, all unset initially.
 */
package dorberix.verbtexpro.backend.model;

public class GeneratePdfResult extends StatusResult {
	
	public String file;
	public long size;
	public String log;
	
	public GeneratePdfResult() {
		file = null;
		size = 0L;
		log = null;
	}

}
