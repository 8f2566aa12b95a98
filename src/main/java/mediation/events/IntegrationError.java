/*
 * Enumerates two integration error kinds, in declaration order.
 */
package mediation.events;

public enum IntegrationError {
    SDK_NOT_INTEGRATED,
    CLEAR_TEXT_PERMITTED_IS_FALSE;

}
