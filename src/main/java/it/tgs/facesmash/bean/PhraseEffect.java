/*
 * Subtypes Effect without adding fields or behaviour, so instances differ from Effect only by
 * their class.
 */
package it.tgs.facesmash.bean;

public class PhraseEffect extends Effect {
}
