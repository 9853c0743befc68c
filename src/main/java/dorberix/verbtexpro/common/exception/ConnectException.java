/*
 * Checked exception carrying a message and, through the second constructor, the Throwable that
 * caused it.
 */
package dorberix.verbtexpro.common.exception;

public class ConnectException extends Exception {

    private static final long serialVersionUID = 2558558349069455041L;

    public ConnectException(final String message) {
        super(message);
    }

    public ConnectException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
