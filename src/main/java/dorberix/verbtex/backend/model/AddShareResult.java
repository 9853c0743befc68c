/*
 * Status reply for adding a share, plus a user id that is 0 until set.
 */
package dorberix.verbtex.backend.model;

public class AddShareResult extends StatusResult {

    public long userId = 0;
}
