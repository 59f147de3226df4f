package dk.galbeto.sdk;

/**
 * The countries in which the MobilePay App can be used. The country selects which MobilePay App is opened.
 */
public enum Country {
    DENMARK,
    FINLAND
}
