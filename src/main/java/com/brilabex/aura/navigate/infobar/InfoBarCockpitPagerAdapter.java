/*
 * Sets the info bar's cockpit pager to six pages in a fixed order, starting with the main page.
 */
package com.brilabex.aura.navigate.infobar;

import android.view.View;

public class InfoBarCockpitPagerAdapter extends InfoBarPagerAdapter {

	public InfoBarCockpitPagerAdapter(View infoBar) {
		super(infoBar, new InfoBarPage[] { InfoBarPage.MAIN, InfoBarPage.CALIBRATE, InfoBarPage.INCLINE, InfoBarPage.ALTITUDE, InfoBarPage.G_FORCE, InfoBarPage.COMPASS });
	}
}
