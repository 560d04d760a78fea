/*
 * Three public string constants named for TapJoy login and level bonus actions.
 */
package com.alsalin.google;

public class TapJoyPPA {
	public static final String TJC_5_DAYS_CONSECUTIVE_LOGIN_BONUS_ = "TAPJOY_PPA_ID_PLACEHOLDER_1";
	public static final String TJC_LEVEL_5_BONUS = "TAPJOY_PPA_ID_PLACEHOLDER_2";
	public static final String TJC_THE_NEXT_DAY_LOGIN_BONUS_ = "TAPJOY_PPA_ID_PLACEHOLDER_3";	
}
