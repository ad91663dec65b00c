package epsilon.mobile.daurul.common;

import epsilon.mobile.daurul.R;

/**
 * Turns an issue's price tier ("Free" or "Tier N") into the price shown and its background.
 */
public class PriceTier {
	public static final String FREE = "Free";

	private static boolean isFree(String tier) {
		return tier == null || FREE.equalsIgnoreCase(tier);
	}

	/** "Tier N" costs N - 0.01 dollars, so "Tier 1" shows $0.99 and "Tier 3" $2.99. */
	public static String getPrice(String tier) {
		if (isFree(tier)) {
			return FREE;
		}
		String digits = tier.replaceAll("[^0-9]", "");
		return digits.isEmpty() ? tier : "$" + (Integer.parseInt(digits) - 1) + ".99";
	}

	public static int getPriceBgr(String tier) {
		return isFree(tier) ? R.color.price_free : R.color.price_paid;
	}
}
