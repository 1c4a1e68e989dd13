// Stand-in for the Facebook Android SDK's dialog error type; the stand-in never raises it.
package com.facebook.android;

public class DialogError extends Throwable {
}
