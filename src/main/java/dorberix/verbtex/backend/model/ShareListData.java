/*
 * Request for a project's share list, keyed by a numeric project id.
 */
package dorberix.verbtex.backend.model;

public class ShareListData {

    public long project = 0L;

}
