/*
 * Status-only reply; it adds nothing to StatusResult except a distinct type.
 */
package dorberix.verbtex.backend.model;

public class PollScaResult extends StatusResult {
}
