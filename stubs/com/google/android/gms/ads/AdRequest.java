/*
 * Stand-in for the ad library's ad request: the ad service is not rebuilt here.
 * It carries nothing; AdView's stand-in loads no ad with it.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
