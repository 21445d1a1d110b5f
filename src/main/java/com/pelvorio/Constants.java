/*
 * Holds app-wide settings keys, limits and two mutable static values that screens share.
 */
package com.pelvorio;

public class Constants {

	public static final String TAG = "PelvoRio";
	public static final String KEY_SHOW_NOTICE = "ppa.show_notice";
	public static final String SHARED_PREFS = "DATA";
	public static final String KEY_RECORDS = "111222333";

	public static final long PRODUCT_UPGRADE_COST = 100;
	public static final int PROMPT_SHOW_UPGRADES = 0;
	public static final int PROMPT_PURCHASE_DONE = 1;
	public static final int PURCHASE_SUCCESS = 1;
	public static final int DB_VERSION = 2;
    /**
     * CardsFragment drops this many leading characters of a type "4" card number before showing
     * it.
     */
    public static final int trim_length = 11;

    public static String card_number = "";
    /**
     * getShownIndex overwrites this on every call.
     */
    public static int card_index = 0;
}
