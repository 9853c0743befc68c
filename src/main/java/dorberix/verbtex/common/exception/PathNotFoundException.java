/*
 * Checked exception carrying only a message and, optionally, a cause; it adds no fields or
 * behavior.
 */
package dorberix.verbtex.common.exception;

public class PathNotFoundException extends Exception {

    private static final long serialVersionUID = 3536271978153081945L;

    public PathNotFoundException(String s) {
        super(s);
    }

    public PathNotFoundException(String s, Throwable e) {
        super(s, e);
    }
}
