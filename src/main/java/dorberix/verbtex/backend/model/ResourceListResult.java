/*
 * Status reply listing resources; the list starts empty rather than null.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class ResourceListResult extends StatusResult {
    public List<ResourceData> resources = new ArrayList<>();
}
