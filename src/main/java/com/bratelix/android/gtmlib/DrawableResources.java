/*
 * Holds compile-time integer constants for named drawable and similar resources. Because they are
 * static final ints, they are inlined into any class that uses them, so a changed value only takes
 * effect once those classes are recompiled.
 */
package com.bratelix.android.gtmlib;

public final class DrawableResources {
	/**
	 * Values run consecutively. Most images come as a full entry followed by a _thumb entry whose
	 * value is one higher.
	 */
	public final static int balltoss = 2131099648;
	public final static int balltoss_thumb = 2131099649;
	public final static int boyleslaw = 2131099650;
	public final static int boyleslaw_thumb = 2131099651;
	public final static int cvkinetics = 2131099652;
	public final static int cvkinetics_thumb = 2131099653;
	public final static int gowirelesslink0102a = 2131099654;
	public final static int gowirelesslink0103b = 2131099655;
	public final static int gwlink120a = 2131099656;
	public final static int gwlink121b = 2131099657;
	public final static int periodic_table = 2131099658;
	public final static int periodic_table_thumb = 2131099659;
	public final static int planttranspiration = 2131099660;
	public final static int planttranspiration_thumb = 2131099661;
	public final static int sensortag_a_1_88 = 2131099662;
	public final static int sensortag_a_1_90 = 2131099663;
	public final static int sensortag_a_1_94 = 2131099664;
	public final static int sensortag_b_1_89 = 2131099665;
	public final static int sensortag_b_1_91 = 2131099666;
	public final static int sensortag_b_1_95 = 2131099667;
	public final static int zxinglib_beep = 2131099668;
}
