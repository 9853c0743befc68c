/*
 * Checked exception that pairs its message with a status string; the status is Constant.STATUS_OK
 * unless the two-argument constructor sets another, and getStatus returns it.
 */
package dorberix.verbtexpro.common.exception;

import dorberix.verbtexpro.common.utility.Constant;

/**
 * Used for checked exceptions.
 */
public class ApplicationException extends Exception {

    private String status = Constant.STATUS_OK;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, String status) {
        super(message);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
