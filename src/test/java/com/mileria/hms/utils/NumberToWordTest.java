/*
 * Checks NumberToWord.convertNumberToWords on Indian crore and lakh grouping, zero and paise,
 * including amounts whose paise round up to a whole rupee.
 */
package com.mileria.hms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Amounts in words for the claim bill: Indian grouping and paise. */
public class NumberToWordTest {

	static String words(String amount) {
		// Takes the amount as a string so the BigDecimal keeps its exact decimals.
		return NumberToWord.convertNumberToWords(new BigDecimal(amount));
	}

	@Test
	void groupsInCroreLakhAndThousandWithPaise() {
		assertEquals("One Crore Twenty Three Lakh Forty Five Thousand Six Hundred Seventy Eight and Fifty Paise", words("12345678.50"));
		// Groups that are zero are left out: 105 crore, 10 lakh, no thousand, then eleven.
		assertEquals("One Hundred Five Crore Ten Lakh Eleven", words("1051000011"));
		assertEquals("Twenty Lakh", words("2000000"));
		assertEquals("Nineteen Thousand Ninety", words("19090"));
	}

	@Test
	void zeroWholeRupeesAndRoundedPaise() {
		// PrintClaimBill passes Double.parseDouble of "#######.00" text: ".00" for nothing
		assertEquals("Zero", words("0.0"));
		assertEquals("Seven and Five Paise", words("7.05"));
		// With no whole rupees, only the paise are spoken, with no "Zero and".
		assertEquals("Ninety Nine Paise", words("0.99"));
		// The paise round to 100, which carries into the rupees, so no paise are spoken.
		assertEquals("One Hundred", words("99.999"));
	}
}
