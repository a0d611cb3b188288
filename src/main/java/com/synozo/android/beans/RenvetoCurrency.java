/*
 * Wraps a java.util.Currency for display as "name (code)", with equality and hashing based on the
 * currency code, ignoring case.
 */
package com.synozo.android.beans;

import java.util.Currency;
import java.util.Locale;

public class RenvetoCurrency {

	private String displayText;
	private Currency currency;
	
	public RenvetoCurrency(Currency currency) {
		// The label is fixed when the object is built, using the default locale's display name,
		// for example "Euro (EUR)".
		displayText = currency.getDisplayName() + " (" +
				currency.getCurrencyCode() + ")";
		this.currency = currency;
	}
	
	public String getCurrencyCode() {
		return currency.getCurrencyCode();
	}
	
	@Override
	public String toString() {
		return displayText;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof RenvetoCurrency)) return false;
		RenvetoCurrency fCurrency = (RenvetoCurrency)obj;
		return currency.getCurrencyCode().equalsIgnoreCase(fCurrency.currency.getCurrencyCode());
	}
	
	@Override
	public int hashCode() {
		// Upper-casing with Locale.ROOT makes codes that equals treats as the same, ignoring case,
		// hash alike, keeping hashCode consistent with equals.
		return currency.getCurrencyCode().toUpperCase(Locale.ROOT).hashCode();
	}
	
	
}
