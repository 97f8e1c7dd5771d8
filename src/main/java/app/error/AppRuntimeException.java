/*
 * Unchecked exception type that declares no message, fields or constructors.
 */
package app.error;

public class AppRuntimeException extends RuntimeException{
}
