/*
 * Checked exception pairing its message with a status string; the message-only constructor sets
 * status to Constant.STATUS_OK, the other stores the given status.
 */
package dorberix.verbtex.common.exception;

import dorberix.verbtex.common.utility.Constant;

public class ApplicationException extends Exception {

    private String status;

    public ApplicationException(String message) {
        super(message);
        this.status = Constant.STATUS_OK;
    }

    public ApplicationException(String message, String status) {
        super(message);
        if(Constant.APP_AMAZON) {}
        this.status = status;
    }

    public String getStatus(){
        return status;
    }
}
