// Stand-in for the ad SDK's request: it takes the keywords and sends nothing.
package com.google.ads;

import java.util.Set;

public class AdRequest {

	public void setKeywords(Set<String> keywords) {
	}
}
