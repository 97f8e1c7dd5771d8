package jalvilix.core;

/**
 * Error codes with their numeric values.
 */
public enum ErrorCode {

    /**
     * Error code for home zip restriction
     */
    JALVILIX_HOMEZIP_RESTRICTION(-201),

    /**
     * Error code for geo zip restriction
     */
    JALVILIX_GEOZIP_RESTRICTION(-202),

    /**
     * Error code for MVPD_RESTRICTION.
     */
    JALVILIX_MVPD_RESTRICTION(-203),

    /**
     * Error code for CHANNEL_RESTRICTION.
     */
    JALVILIX_CHANNEL_RESTRICTION(-204),

    /**
     * Error code for DEVICE_RESTRICTION.
     */
    JALVILIX_DEVICE_RESTRICTION(-205),

    /**
     * Error code for backend errors
     */
    BACKEND_ERROR(-401),

    /**
     * Error code for developer errors
     */
    DEVELOPER(-301),

    /**
     * Error code for NETWORK_FAILURE
     */
    NETWORK_FAILURE(-999), // Network down

    /**
     * Generic Error code
     */
    GENERIC(-1); // Generic error.


    /**
     * Numeric value reported with the error; restriction codes sit in the -2xx range, developer
     * errors at -301 and backend errors at -401.
     */
    private int code;

    ErrorCode(int n) { code = n; }
    public int getCode() { return code; }
}
