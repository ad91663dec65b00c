package epsilon.mobile.daurul.purchase.util;

/**
 * The outcome of an in-app billing operation.
 */
public class IabResult {
}
