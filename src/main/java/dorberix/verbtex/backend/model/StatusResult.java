/*
 * Base class of the reply types: a single status string, null until set.
 */
package dorberix.verbtex.backend.model;

public class StatusResult {
    public String status = null;
}
