/*
 * Lists the two supported languages, each built from a Java Locale. Display names are computed
 * once, when the enum class is initialized.
 */
package it.tgs.facesmash.bean;

import java.util.Locale;

public enum Language {
	/**
	 * displayName and language both hold the display language in the default locale; countryCode
	 * is the upper-cased language code, "IT" here.
	 */
	ITALIAN(Locale.ITALIAN.getDisplayLanguage(), Locale.ITALIAN.getDisplayLanguage(), Locale.ITALIAN.getLanguage().toUpperCase()),
	ENGLISH(Locale.ENGLISH.getDisplayLanguage(), Locale.ENGLISH.getDisplayLanguage(), Locale.ENGLISH.getLanguage().toUpperCase());

	public static final Language[] PREFERRED_LOCALES = new Language[]{ITALIAN, ENGLISH};

	public String displayName;
	public String language;
	public String countryCode;

	Language(String displayName, String language, String countryCode) {
		this.displayName = displayName;
		this.language = language;
		this.countryCode = countryCode;
	}
}
