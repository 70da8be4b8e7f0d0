/*
 * Stand-in for the outside formatted-text number formatter (not served by any registry): the
 * members the project calls.
 */
package org.eclipse.nebula.widgets.formattedtext;

/**
 * Formats and parses numbers after an edit pattern such as "-##0.0": a leading '-' allows negative
 * values, the digits after '.' are the decimals.
 */
public class NumberFormatter {
	private final boolean negative;
	private final int decimals;
	private boolean fixedDecimals;

	public NumberFormatter(String pattern) {
		negative = pattern.startsWith("-");
		final int dot = pattern.indexOf('.');
		decimals = dot < 0 ? 0 : pattern.length() - dot - 1;
	}

	/**
	 * @param fixedInteger whether the integer part has a fixed length (not enforced here)
	 * @param fixedDecimal whether all decimals are always shown
	 */
	public void setFixedLengths(boolean fixedInteger, boolean fixedDecimal) {
		fixedDecimals = fixedDecimal;
	}

	/**
	 * @return the text of the value
	 */
	String format(Number value) {
		if (decimals == 0)
			return Long.toString(Math.round(value.doubleValue()));
		// The decimal separator here is always '.', from Locale.ROOT, whereas Nebula's
		// NumberFormatter takes its separators from the default locale.
		final String s = String.format(java.util.Locale.ROOT, "%." + decimals + "f", value.doubleValue());
		return fixedDecimals ? s : s.replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/**
	 * @return the value of the text, 0 when it is empty or not a number the pattern allows
	 */
	Number parse(String text) {
		try {
			final double v = Double.parseDouble(text.trim());
			if (v < 0 && !negative)
				return 0;
			return decimals == 0 ? (Number) Long.valueOf((long) v) : (Number) Double.valueOf(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
