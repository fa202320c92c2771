/*
 * Holds one user's profile as plain strings, with getters and setters that only store and return
 * values. Firstname, lastname and phone have setters but no getters.
 */
package it.tgs.facesmash.bean;

/**
 * Represents a User on server; UserManager keeps the logged one as Gson JSON.
 */
public class User extends Bean {

	/**
	 * Gson reads and writes these fields directly, so the field names are the JSON keys; renaming
	 * one loses that value in a user stored before the change.
	 */
	private String userName;
	private String email;
	private String imageUrl;
	/**
	 * The birth date stays as text, in whatever format it arrives; nothing here parses or checks
	 * it.
	 */
	private String birthDate;
	private String country;
	private String localeCode;
	private String firstname;
	private String lastname;
	private String gender;
	private String phone;
	private String facebookLink;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLocaleCode() {
		return localeCode;
	}

	public void setLocaleCode(String localeCode) {
		this.localeCode = localeCode;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFacebookLink() {
		return facebookLink;
	}

	public void setFacebookLink(String facebookLink) {
		this.facebookLink = facebookLink;
	}
}
