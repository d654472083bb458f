package com.zaldavan.common.ui;

import android.app.Activity;

/**
 * Shows or hides an activity's indeterminate progress spinner (its window requests
 * Window.FEATURE_INDETERMINATE_PROGRESS before setContentView).
 */
public class ProgressBarUtil {
	public static void setProgressBarState(Activity activity, boolean visible) {
		activity.setProgressBarIndeterminateVisibility(visible);
	}
}
