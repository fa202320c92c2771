/*
 * Maps the two genders to their server codes and display string resources, and converts back from
 * either form. Both converters return null for null or unrecognized input.
 */
package it.tgs.facesmash.bean;

import android.content.Context;

import it.tgs.facesmash.R;

public enum Gender {
	MALE("M", R.string.male),
	FEMALE("F" , R.string.female);

	public String id;
	public int nameResId;

	Gender(String id, int nameResId) {
		this.id = id;
		this.nameResId = nameResId;
	}

	public static Gender parseGenderFromServer(String gender) {
		if (gender != null) {
			// Accepts either case, so "m" and "M" both give MALE.
			if ("M".equals(gender) || "m".equals(gender)) {
				return Gender.MALE;
			} else if ("F".equals(gender) || "f".equals(gender)) {
				return Gender.FEMALE;
			}
		}
		return null;
	}

	public static Gender formatGenderForView(Context context, String genderString) {
		if (genderString != null) {
			// Compares against the localized label, so the result depends on the strings of the
			// current locale.
			if (genderString.equals(context.getString(Gender.MALE.nameResId))) {
				return Gender.MALE;
			} else if (genderString.equals(context.getString(Gender.FEMALE.nameResId))) {
				return Gender.FEMALE;
			}
		}
		return null;
	}
}
