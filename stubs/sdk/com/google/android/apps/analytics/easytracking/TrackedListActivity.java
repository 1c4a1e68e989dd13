// Stand-in for the analytics library's TrackedListActivity (not served by any registry reached
// here): a plain ListActivity that tracks nothing.
package com.google.android.apps.analytics.easytracking;

import android.app.ListActivity;

public class TrackedListActivity extends ListActivity {
}
