/*
 * Declares an empty public class View with no fields or methods.
 */
package it.tgs.library.model;

public class View {}
