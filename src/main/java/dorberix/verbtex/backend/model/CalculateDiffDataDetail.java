/*
 * One diff entry: a numeric type and its line text, Java-serializable with a fixed version id.
 */
package dorberix.verbtex.backend.model;

import java.io.Serializable;

public class CalculateDiffDataDetail implements Serializable {

	private static final long serialVersionUID = 3751622187663276476L;
	
	public long type = 0;
	public String line = null;

}
