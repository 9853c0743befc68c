package dorberix.verbtexpro.common.exception;

/**
 * When a file is too large.
 */
public class FileTooLargeException extends Exception {

    private static final long serialVersionUID = 4335621583855999565L;

    public FileTooLargeException(String message) {
        super(message);
    }

}
