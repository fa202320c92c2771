package it.tgs.facesmash.utils;

import java.util.regex.Pattern;

/**
 * Rules of the registration form.
 */
public class Validator {

    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._-]{3,20}");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    private static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * 3 to 20 letters, digits, dots, dashes or underscores
     */
    public static boolean validateUsername(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }

    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * at least 6 characters, with no blanks
     */
    public static boolean validatePassword(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH && !password.matches(".*\\s.*");
    }
}
