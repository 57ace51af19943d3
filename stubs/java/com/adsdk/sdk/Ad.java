// Stand-in for the AdSDK library (com.adsdk.sdk), which no registry here serves: an ad that was
// served. Ads are an outside service and the stand-in serves none, so no Ad is ever made here.
package com.adsdk.sdk;

public class Ad {

	private Ad() {
	}
}
