/*
 * Checked exception carrying only a message; it has no cause constructor or extra state.
 */
package dorberix.verbtex.common.exception;

public class FileTooLargeException extends Exception {

    private static final long serialVersionUID = 4335621583855999565L;

    public FileTooLargeException(String message) {
        super(message);
    }

}
