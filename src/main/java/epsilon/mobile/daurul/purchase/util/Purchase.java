package epsilon.mobile.daurul.purchase.util;

/**
 * An in-app billing purchase.
 */
public class Purchase {
}
