/*
 * Request pairing a collaborator id with a project id, both 0 until set.
 */
package dorberix.verbtex.backend.model;

public class RemoveOwnedShareData {

    public long collaborator = 0L;
    public long project = 0L;

}
