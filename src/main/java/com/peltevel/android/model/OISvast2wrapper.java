/*
 * Wraps an ad payload in a minimal VAST 2.0 XML document that holds one non-linear creative, with
 * the payload placed in a CDATA static resource. Both methods first try to read the payload from
 * the "ad" string of a JSON object and otherwise use the input unchanged. Both pick text/html or
 * application/x-javascript as the creative type from tag fragments in the payload. toVAST2 can add
 * a pixel size, while toVPAID adds no size and marks the creative with the VPAID API framework.
 */
package com.peltevel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * converts OIS JSON response in VAST2 XML
 * */
public class OISvast2wrapper {
	
	/**
	 * converts OIS JSON response in VAST2 XML
	 * */ 
	public static String toVAST2 (String bid, int w, int h){
		try {
		    JSONObject jObject = new JSONObject(bid);
		    // If the input is not JSON or has no "ad" string, the exception is swallowed and bid
		    // keeps the raw input, so plain markup can be passed in directly.
		    bid = jObject.getString("ad");
		} catch (JSONException e) {}
		String bc = "";
		String contentType = "application/x-javascript";
		// A closing-tag fragment of html, body or style marks the payload as HTML; a payload such
		// as "<div>x</div>" alone stays application/x-javascript.
		if (bid.indexOf("html>")>0 || bid.indexOf("body>")>0 || bid.indexOf("style>")>0){
			contentType = "text/html";
		}
		// Size attributes are written only when both sides are positive, e.g. 320 and 50 give
		// width="320" height="50"; otherwise bc stays empty and the NonLinear tag carries no size.
		if (w>0 && h>0) bc = "width=\""+w+"\" height=\""+h+"\"";
		StringBuffer vast = new StringBuffer();
		vast.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		vast.append("<VAST version=\"2.0\">\n");
		vast.append("<Ad id=\"VAST2\">\n");
		vast.append("<InLine>\n");
		vast.append("<Creatives>\n");
		vast.append("<Creative id=\"Creative\" sequence=\"1\">\n");
		vast.append("<NonLinearAds>\n");
		vast.append("<NonLinear id=\"1\" scalable=\"true\" "+bc+" maintainAspectRatio=\"false\">\n");
		vast.append("<StaticResource creativeType=\""+contentType+"\">\n");
		vast.append("<![CDATA["+bid+"]]>");
		vast.append("</StaticResource>\n");
		vast.append("</NonLinear>\n");
		vast.append("</NonLinearAds>\n");
		vast.append("</Creative>\n");
		vast.append("</Creatives>");
		vast.append("</InLine>\n");
		vast.append("</Ad>\n");
		vast.append("</VAST>");
		return vast.toString();
	}
	
	/**
	 * converts OIS JSON response in VPAID VAST2 wrapper XML
	 * */ 
	public static String toVPAID (String bid){
		try {
		    JSONObject jObject = new JSONObject(bid);
		    bid = jObject.getString("ad");
		} catch (JSONException e) {}
		String contentType = "application/x-javascript";
		if (bid.indexOf("html>")>0 || bid.indexOf("body>")>0 || bid.indexOf("style>")>0){
			contentType = "text/html";
		}
		StringBuffer vast = new StringBuffer();
		vast.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		vast.append("<VAST version=\"2.0\">\n");
		vast.append("<Ad id=\"VAST2\">\n");
		vast.append("<InLine>\n");
		vast.append("<Creatives>\n");
		vast.append("<Creative id=\"Creative\" sequence=\"1\">\n");
		vast.append("<NonLinearAds>\n");
		vast.append("<NonLinear id=\"1\" scalable=\"true\" maintainAspectRatio=\"false\" apiFramework=\"VPAID\">\n");
		vast.append("<StaticResource creativeType=\""+contentType+"\">\n");
		vast.append("<![CDATA["+bid+"]]>");
		vast.append("</StaticResource>\n");
		vast.append("</NonLinear>\n");
		vast.append("</NonLinearAds>\n");
		vast.append("</Creative>\n");
		vast.append("</Creatives>");
		vast.append("</InLine>\n");
		vast.append("</Ad>\n");
		vast.append("</VAST>");
		return vast.toString();
	}
	
}
