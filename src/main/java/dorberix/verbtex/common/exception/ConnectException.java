/*
 * Checked exception carrying only a message and, optionally, a cause; it adds no other state.
 */
package dorberix.verbtex.common.exception;

public class ConnectException extends Exception {

    private static final long serialVersionUID = 2558558349069455041L;

    public ConnectException(String s) {
        super(s);
    }

    public ConnectException(String s, Throwable e) {
        super(s, e);
    }
}
