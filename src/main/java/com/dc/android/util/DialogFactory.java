/*
 * Integer ids for four dialog kinds, the values 0 to 3.
 */
package com.dc.android.util;

public class DialogFactory 
{
	public static final int USER_NOT_FOUND_DIALOG = 0;
	public static final int USER_EXPIRED_DIALOG = 1;
	public static final int DEVICE_NOT_MATCH_DIALOG = 2;
	public static final int NO_INTERNET_DIALOG = 3;
}
