/*
 * Checked exception whose only data is a business-facing message string.
 */
package app.error;

public class ServiceException extends Exception {
    public ServiceException(String businessMessage) {
        super(businessMessage);
    }
}
