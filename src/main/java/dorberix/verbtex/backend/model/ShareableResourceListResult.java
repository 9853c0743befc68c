/*
 * Status reply listing ShareableResourceData entries in a list that starts empty.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class ShareableResourceListResult extends StatusResult {

    public List<ShareableResourceData> resources = new ArrayList<>();
}
