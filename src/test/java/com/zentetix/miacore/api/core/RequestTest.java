/*
 * One test of where a route's request points: a route with the path_query rule and a query given
 * as a JSON array.
 */
package com.zentetix.miacore.api.core;

import static org.junit.Assert.assertEquals;

import com.zentetix.miacore.api.content.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL a route's request goes to. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	@Test
	public void aPathQueryGivenAsAnArrayGoesAfterTheRoutesUrl() throws Exception {
		// Base URL with a trailing slash, a path with a leading slash, and route JSON whose rule
		// is path_query.
		Route route = new Route(null, "https://api.example/", "/items", new JSONObject("{\"rule\": \"path_query\"}"), null);
		Request request = new Request(Method.GET.getValue(), route, null, null, new JSONArray("[\"/5\"]"), null);
		// The expected URL has a single slash between base and path, and the array's "/5" is
		// appended as it is.
		assertEquals("https://api.example/items/5", request.getUrl());
	}
}
