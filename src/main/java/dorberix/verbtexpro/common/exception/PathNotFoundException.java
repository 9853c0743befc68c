/*
 * Checked exception holding a message, plus the cause Throwable when it is built with the
 * two-argument constructor.
 */
package dorberix.verbtexpro.common.exception;

public class PathNotFoundException extends Exception {

    private static final long serialVersionUID = 3536271978153081945L;

    public PathNotFoundException(final String message) {
        super(message);
    }

    public PathNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
