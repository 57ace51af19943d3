/*
 * Pins down two checks: EmailUtils.isValidAddress wants a user part, an @ and a dotted domain with
 * no inner spaces, while DataEmptiness.isEmpty treats only null, JSON null, blank text and empty
 * containers as empty.
 */
package com.zentetix.miacore.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

/** The checks login, registration and the show-on / hide-on receptors apply to what they get. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputRulesTest {

	@Test
	public void loginAddressesMustHaveAUserAndADomain() {
		assertTrue(EmailUtils.isValidAddress("mario.rossi@puntogrill.example"));
		// Surrounding spaces are allowed and a plus in the user part is accepted, while a space
		// inside the address is not.
		assertTrue(EmailUtils.isValidAddress(" m+news@mail.co.it "));
		assertFalse(EmailUtils.isValidAddress("mario.rossi"));
		assertFalse(EmailUtils.isValidAddress("mario@"));
		assertFalse(EmailUtils.isValidAddress("@puntogrill.example"));
		// A domain without a dot is rejected.
		assertFalse(EmailUtils.isValidAddress("mario@puntogrill"));
		assertFalse(EmailUtils.isValidAddress("mario rossi@puntogrill.example"));
		assertFalse(EmailUtils.isValidAddress(null));
	}

	@Test
	public void onlyValuesWithoutDataCountAsEmpty() throws Exception {
		assertTrue(DataEmptiness.isEmpty(null));
		assertTrue(DataEmptiness.isEmpty(JSONObject.NULL));
		assertTrue(DataEmptiness.isEmpty("  "));
		assertTrue(DataEmptiness.isEmpty(new JSONObject()));
		assertTrue(DataEmptiness.isEmpty(new JSONArray()));
		assertTrue(DataEmptiness.isEmpty(new ArrayList<>()));
		assertTrue(DataEmptiness.isEmpty(new HashMap<>()));

		// Zero, false and the text 0 hold data; an array holding one null and an object holding an
		// empty array are not empty either, so emptiness is not checked recursively.
		assertFalse(DataEmptiness.isEmpty("0"));
		assertFalse(DataEmptiness.isEmpty(0));
		assertFalse(DataEmptiness.isEmpty(false));
		assertFalse(DataEmptiness.isEmpty(new JSONArray("[null]")));
		assertFalse(DataEmptiness.isEmpty(new JSONObject("{\"data\":[]}")));
	}
}
