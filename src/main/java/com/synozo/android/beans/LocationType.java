/*
 * Integer codes for four kinds of location, held as interface constants.
 */
package com.synozo.android.beans;

public interface LocationType {
	
	int CURRENT = 1;
	int PLACE = 2;
	int RECURRENT = 3;
	int DROP_PIN = 4;
}
