/*
 * Checks that StringValidator accepts a string only when every rule in its map holds, pairing each
 * tested rule with NOT_EMPTY through one helper.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zentetix.miacore.core.StringValidator.Validations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** The rules CreditCardFormActivity relies on: every validation must pass. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringValidatorTest {

	/**
	 * Every check carries NOT_EMPTY besides the rule under test, so an empty string fails whatever
	 * that rule says; passing NOT_EMPTY itself as the rule would only overwrite its argument,
	 * since the map is keyed by rule.
	 */
	private static boolean valid(String content, Validations validation, Object argument) {
		HashMap<Validations, Object> validations = new HashMap<>();
		validations.put(Validations.NOT_EMPTY, "");
		validations.put(validation, argument);
		return StringValidator.getInstance(content, validations).isValid();
	}

	@Test
	public void numericCardNumberPassesAndLettersOrEmptyFail() {
		assertTrue(valid("4111111111111111", Validations.CONTENT_TYPE_NUMERIC, ""));
		// The hyphens make the text non-numeric even though it is not empty.
		assertFalse(valid("4111-1111", Validations.CONTENT_TYPE_NUMERIC, ""));
		assertFalse(valid("", Validations.CONTENT_TYPE_NUMERIC, ""));
	}

	@Test
	public void lengthLimitsCountCharacters() {
		assertTrue(valid("123", Validations.FIX_LENGTH, 3));
		// Four characters fail against a fixed length of three, and against a maximum of three on
		// the next line.
		assertFalse(valid("1234", Validations.FIX_LENGTH, 3));
		assertFalse(valid("1234", Validations.MAX_LENGTH, 3));
	}
}
