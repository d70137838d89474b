/*
 * Prints what the loaded main screen shows instead of asserting anything: the state label, the
 * current-IP text, each server row title and the titles of the visible menu items, all under fixed
 * headings.
 */
package com.alviza;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.alviza.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The start command (README): opens the main screen under Robolectric against the stand-ins and,
 * once the list has loaded, prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends ScreenTestCase {

	@Test
	public void mainScreen() throws Exception {
		MainActivity activity = startLoaded();
		StringBuilder screen = new StringBuilder("\n== AlviZa main screen ==\n");
		screen.append(state(activity)).append('\n');
		screen.append(((TextView) activity.findViewById(R.id.txt_current_ip)).getText()).append('\n');
		screen.append("-- servers --\n");
		for (String row : rows(activity))
			screen.append(row).append('\n');
		screen.append("-- menu --\n");
		// current_menu is private and read by reflection. Hidden items are skipped, so the printed
		// menu follows the licence.
		Field currentMenu = MainActivity.class.getDeclaredField("current_menu");
		currentMenu.setAccessible(true);
		Menu menu = (Menu) currentMenu.get(activity);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible())
				screen.append(item.getTitle()).append('\n');
		}
		System.out.print(screen);
	}
}
