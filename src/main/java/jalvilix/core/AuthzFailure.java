/*
 * Lists four authorization failure kinds: backend error, home zip, geo zip and device restriction.
 */
package jalvilix.core;

/** Authorization failure types. */
public enum AuthzFailure {
    AUTHZ_BACKEND_FAILURE,

    AUTHZ_TVE_HOME_ZIP,

    AUTHZ_TVE_GEO_ZIP,

    AUTHZ_DEVICE_RESTRICTION
}
