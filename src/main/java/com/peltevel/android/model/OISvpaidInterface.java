// Stand-in: the OIS ad SDK's JavaScript bridge for VPAID ads (an ad service's), which the first
// commit does not hold. The player adds it to the VPAID web view; the stand-in serves no VPAID
// ad, so no script calls it, and it only keeps the model it reports to.
package com.peltevel.android.model;

public class OISvpaidInterface {

	private final OISmodel model;

	public OISvpaidInterface(OISmodel model) {
		this.model = model;
	}
}
