/*
 * Serializable status result carrying CalculateDiffDataDetail entries in a list created empty, so
 * callers can add to it without a null check.
 */
package dorberix.verbtexpro.backend.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalculateDiffResult extends StatusResult implements Serializable {

	private static final long serialVersionUID = -8221786580142528805L;
	public List<CalculateDiffDataDetail> diffData;
	
	public CalculateDiffResult() {
		diffData = new ArrayList<CalculateDiffDataDetail>();
	}
}
