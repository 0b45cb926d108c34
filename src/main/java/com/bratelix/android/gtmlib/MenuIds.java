/*
 * Holds compile-time integer constants naming menu resources. The values are not contiguous.
 */
package com.bratelix.android.gtmlib;

public final class MenuIds {
	public final static int clipboard = 2131689472;
	public final static int gtm_main_menu = 2131689475;
	public final static int help_menu = 2131689477;
	public final static int prediction = 2131689479;
	public final static int source_selector_menu = 2131689480;
}
