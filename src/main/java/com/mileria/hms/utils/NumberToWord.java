package com.mileria.hms.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts in Indian English words: thousand, lakh (1,00,000) and crore (1,00,00,000), with the
 * paise after "and" when there is a fraction, e.g. 1,23,45,678.50 gives "One Crore Twenty Three
 * Lakh Forty Five Thousand Six Hundred Seventy Eight and Fifty Paise".
 */
public class NumberToWord {

	private static final String[] UNITS = { "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
			"Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen" };
	private static final String[] TENS = { "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety" };

	public static String convertNumberToWords(BigDecimal amount) {
		// Rounds to paise first, so 10.005 becomes 10.01.
		BigDecimal value = amount.setScale(2, RoundingMode.HALF_UP);
		String sign = "";
		if (value.signum() < 0) {
			sign = "Minus ";
			value = value.negate();
		}
		long rupees = value.longValue();
		// The fraction in paise: 12.50 gives 50.
		int paise = value.subtract(BigDecimal.valueOf(rupees)).movePointRight(2).intValue();
		// Only paise gives "Fifty Paise", with no rupee part.
		String words = rupees > 0 ? words(rupees) : "";
		if (paise > 0)
			words = words.length() > 0 ? words + " and " + words(paise) + " Paise" : words(paise) + " Paise";
		if (words.length() == 0)
			words = "Zero";
		return sign + words;
	}

	/** Words for a whole number above zero; crores above 99 are themselves read in lakh and thousand. */
	private static String words(long n) {
		StringBuilder sb = new StringBuilder();
		// 1,00,00,00,000 gives 100 crore, read as "One Hundred Crore".
		long crore = n / 10000000;
		n %= 10000000;
		if (crore > 0)
			append(sb, words(crore) + " Crore");
		// After the crore part, n is below 1,00,00,000, so lakh never exceeds 99.
		long lakh = n / 100000;
		n %= 100000;
		if (lakh > 0)
			append(sb, belowHundred((int) lakh) + " Lakh");
		long thousand = n / 1000;
		n %= 1000;
		if (thousand > 0)
			append(sb, belowHundred((int) thousand) + " Thousand");
		long hundred = n / 100;
		n %= 100;
		if (hundred > 0)
			append(sb, UNITS[(int) hundred] + " Hundred");
		if (n > 0)
			append(sb, belowHundred((int) n));
		return sb.toString();
	}

	private static String belowHundred(int n) {
		if (n < 20)
			return UNITS[n];
		return n % 10 == 0 ? TENS[n / 10] : TENS[n / 10] + " " + UNITS[n % 10];
	}

	private static void append(StringBuilder sb, String part) {
		if (sb.length() > 0)
			sb.append(' ');
		sb.append(part);
	}
}
