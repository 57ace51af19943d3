// Stand-in for the Google Mobile Ads library (play-services-ads), which no registry here serves:
// a request for a DoubleClick ad. The stand-in views answer every request with
// ERROR_CODE_NO_FILL: no ad is ever served here.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	private PublisherAdRequest() {
	}

	public static final class Builder {
		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
