/*
 * Holds the SKU string constant for the basic bundle.
 */
package it.tgs.facesmash.billing;

public class FacesmashSku {

    public static final String SKU_BUNDLE_BASIC = "bundlebasic";
}
