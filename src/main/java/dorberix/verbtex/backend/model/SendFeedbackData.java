/*
 * Feedback form fields: sender name, email and message, all null by default.
 */
package dorberix.verbtex.backend.model;

public class SendFeedbackData {
	
    public String name = null;
    public String email = null;
    public String message = null;
    
}
