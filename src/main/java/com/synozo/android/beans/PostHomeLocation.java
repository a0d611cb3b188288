/*
 * Holds the user's home coordinates and city, state and country as key/value pairs rather than a
 * table row. toKeyValuePairs writes the five fields under the keys in SELECT_LIST. Either
 * mapPersistable overload reads them back, and the list form first folds the pairs into a map.
 */
package com.synozo.android.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostHomeLocation implements Serializable{
	

	
	
	private static final String[] SELECT_LIST = new String[]{
		"user_latitude", 
		"user_longitude",
		"user_city", 
		"user_state", 
		"user_country"};


	/**
	 * Coordinates default to 0.0 and the names to null until set or mapped.
	 */
	double latitude, longitude;
	String city, state, country;

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}

	public static final String[] getSelectList() {
		return SELECT_LIST;
	}

	public List<KeyValuePair> toKeyValuePairs() {
		List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

		// Numbers become their Double text, e.g. 12.5 gives "12.5", which mapPersistable parses
		// back; null names are stored as null values.
		keyValuePairs.add(new KeyValuePair("user_latitude", String
				.valueOf(getLatitude())));
		keyValuePairs.add(new KeyValuePair("user_longitude", String
				.valueOf(getLongitude())));
		keyValuePairs.add(new KeyValuePair("user_city", getCity()));
		keyValuePairs
				.add(new KeyValuePair("user_state", getState()));
		keyValuePairs.add(new KeyValuePair("user_country", getCountry()));

		return keyValuePairs;
	}

	public void mapPersistable(List<KeyValuePair> keyValuePairs) {
		Map<String, String> persistableMap = new HashMap<String, String>();
		// A key that appears twice keeps its last value, because HashMap.put replaces earlier
		// entries.
		for (KeyValuePair keyValuePair : keyValuePairs) {
			persistableMap.put(keyValuePair.getKey(), keyValuePair.getValue());
		}

		mapPersistable(persistableMap);
	}

	/**
	 * Each key is applied only when present and non-empty, so missing or blank entries leave the
	 * current value as it was. A non-numeric coordinate makes Double.parseDouble throw.
	 */
	public void mapPersistable(Map<String, String> persistableMap) {
		
		// LATITUDE
		if (persistableMap.get("user_latitude") != null
				&& !persistableMap.get("user_latitude").isEmpty()) {
			setLatitude(Double.parseDouble(persistableMap
					.get("user_latitude")));}

		// LONGITUDE
		if (persistableMap.get("user_longitude") != null
				&& !persistableMap.get("user_longitude").isEmpty()) {
			setLongitude(Double.parseDouble(persistableMap
					.get("user_longitude")));
		}

		// city
		if (persistableMap.get("user_city") != null
				&& !persistableMap.get("user_city").isEmpty()) {
			setCity(persistableMap.get("user_city"));
		}
		
		// state
		if (persistableMap.get("user_state") != null
				&& !persistableMap.get("user_state").isEmpty()) {
			setState(persistableMap.get("user_state"));
		}

		// country
		if (persistableMap.get("user_country") != null
				&& !persistableMap.get("user_country")
						.isEmpty()) {
			setCountry(persistableMap.get("user_country"));
		}
	}

}
