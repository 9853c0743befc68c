/*
 * Serializable record of a numeric type and one line; the fixed serialVersionUID pins its
 * serialized form.
 */
package dorberix.verbtexpro.backend.model;

import java.io.Serializable;

public class CalculateDiffDataDetail implements Serializable {

	private static final long serialVersionUID = 3751622187663276476L;
	public long type;
	public String line;
	public CalculateDiffDataDetail() {
		type = 0l;
		line = null;
	}
}
