/*
 * Status reply holding diff entries in a list that starts empty. StatusResult is not Serializable,
 * so Java serialization skips status.
 */
package dorberix.verbtex.backend.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalculateDiffResult extends StatusResult implements Serializable {
	
	private static final long serialVersionUID = -8221786580142528805L;

	public List<CalculateDiffDataDetail> diffData = new ArrayList<>();

}
