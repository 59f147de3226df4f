package dk.galbeto.sdk;

/**
 * The type of capture that a payment must do.
 */
public enum CaptureType {
    RESERVE,
    PARTIAL_CAPTURE
}
