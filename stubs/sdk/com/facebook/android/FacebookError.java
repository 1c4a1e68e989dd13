// Stand-in for the Facebook Android SDK's error type; the stand-in never raises it.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
