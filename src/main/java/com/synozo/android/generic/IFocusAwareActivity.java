/*
 * Lets callers ask whether an activity currently has focus.
 */
package com.synozo.android.generic;

public interface IFocusAwareActivity {
	public boolean isFocused();
}
