/*
 * Status reply listing ShareData entries; the list starts empty, not null.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class ShareListResult extends StatusResult {

    public List<ShareData> resources = new ArrayList<>();
}
