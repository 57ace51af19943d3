// Stand-in: the OIS ad SDK's VAST 2 parser types (an ad service's), which the first commit does
// not hold. Only the types that the player's files use are here: the parser's listener and an
// icon of the menu shown over a linear ad.
package com.peltevel.android.model;

public class OISvast2 {

	public interface ParserListener {
		void onParseComplete();
		void onParseError();
	}

	/** An icon of the linear ad's menu: its size, place, click and sharing targets. */
	public static class SClinearIcon {
		public int    width;
		public int    height;
		/** "left", "center", "right" or a number of px (negative: from the right). */
		public String xPos          = "left";
		/** "top", "middle", "bottom" or a number of px (negative: from the bottom). */
		public String yPos          = "top";
		public String click         = "";
		public String clickTrack    = "";
		public String clickBack     = "";
		public String socialNetwork = "";
		public String socialMessage = "";
		public String socialURL     = "";
		public String socialImage   = "";
	}
}
