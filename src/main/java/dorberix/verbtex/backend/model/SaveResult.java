/*
 * Status reply from a save that splits resources into files, changes and removes; each list starts
 * empty, not null.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class SaveResult extends StatusResult {
    public List<ResourceData> files = new ArrayList<>();
    public List<ResourceData> fileChanges = new ArrayList<>();
    public List<ResourceData> fileRemoves = new ArrayList<>();
}
