/*
 * Robolectric tests for the viewer's own action bar. The first test opens a small file in
 * RenderScreen and shows the overlay bars. It then checks the title, the buttons and the overflow,
 * and ends action modes through both Done and RenderView.finishActionMode. It also checks that
 * ending an action mode brings back the viewer's actions and keeps the bar's visibility as it was.
 * The second test fixes the screen at 240 dp wide and checks how many menu items fit as buttons,
 * with and without a hardware menu key.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class ActionBarHelperTest {
	/** The viewer, recording the items that reach onOptionsItemSelected before it handles them. */
	public static class Screen extends RenderScreen {
		/**
		 * Ids in the order they reached onOptionsItemSelected, so the test can prove which path
		 * ended each action mode.
		 */
		final List<Integer> selected = new ArrayList<Integer>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(android.R.style.Theme_Holo_NoActionBar); // RenderScreen's theme in the manifest
			super.onCreate(savedInstanceState);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			selected.add(item.getItemId());
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Keeps only the items that getActionMenuItems marked to show as buttons, in the order it
	 * returns them.
	 */
	private static List<Integer> buttons(Activity activity, int menuResId, boolean actionMode) {
		List<Integer> ids = new ArrayList<Integer>();
		for (ActionBarHelper.ActionMenuItem item : ActionBarHelper.getActionMenuItems(activity, menuResId, actionMode))
			if (item.getShownAsAction())
				ids.add(item.getItemId());
		return ids;
	}

	@Test
	public void viewerBarShowsActionButtonsAndEndsActionModeLikeItsDoneButton() throws Exception {
		// Without a menu key the bar must show its own overflow button, which the assertions below
		// rely on.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		Context ctx = RuntimeEnvironment.getApplication();
		// The file name becomes the bar title checked below.
		File pdf = new File(ctx.getCacheDir(), "a.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf), ctx, Screen.class);
		Screen host = Robolectric.buildActivity(Screen.class, intent).setup().get();
		// The first start shows the licence dialog; it is accepted before the bar is used.
		Ui.acceptLicence();
		RenderView rv = (RenderView) host.findViewById(R.id.cer_render_view);
		ActionBarHelper helper = rv.getActionBarHelper();
		View bar = host.findViewById(R.id.cer_action_bar);

		// A tap in the page's centre shows the bars: the action bar gets the title and the viewer's actions.
		rv.showOverlayBars(true);
		assertTrue(helper.isActionBarVisible());
		// The title text carries two leading spaces before the file name.
		assertEquals("  a.pdf", ((TextView) bar.findViewById(R.id.cer_title)).getText().toString());
		assertNotNull(bar.findViewById(R.id.cer_menu_search));
		// For an item shown as a button, findActionItem returns that button's view.
		assertSame(bar.findViewById(R.id.cer_menu_view), helper.findActionItem(R.id.cer_menu_view));
		View overflow = bar.findViewById(R.id.cer_menu_moreoverflow);
		assertEquals(View.VISIBLE, overflow.getVisibility());
		// Print is not a button, so findActionItem answers with the overflow button that holds it.
		assertSame(overflow, helper.findActionItem(R.id.cer_menu_print));

		// The bar's own Done button and RenderView.finishActionMode both end in onActionModeDone,
		// which brings back the viewer's actions while the bars show...
		helper.startActionMode(R.menu.cer_basic_sel_actions);
		assertTrue(helper.inActionMode());
		assertEquals(R.menu.cer_basic_sel_actions, helper.getActionModeMenuResId());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.cer_menu_cab_done).getVisibility());
		// The Done button ends the mode by the same path as finishActionMode, which the list of
		// selected ids checks at the end.
		bar.findViewById(R.id.cer_menu_cab_done).performClick();
		assertFalse(helper.inActionMode());
		assertTrue(helper.isActionBarVisible());
		assertNotNull(bar.findViewById(R.id.cer_menu_view));
		helper.startActionMode(R.menu.cer_line_sel_actions);
		// finishActionMode returns true because an action mode was open.
		assertTrue(rv.finishActionMode());
		assertFalse(helper.inActionMode());
		assertTrue(helper.isActionBarVisible());
		assertEquals(View.GONE, bar.findViewById(R.id.cer_menu_cab_done).getVisibility());
		// ...and leaves the bar hidden when they do not.
		rv.showOverlayBars(false);
		// With the bars hidden, starting an action mode shows the bar for the selection actions.
		helper.startActionMode(R.menu.cer_basic_sel_actions);
		assertTrue(helper.isActionBarVisible());
		assertTrue(rv.finishActionMode());
		assertFalse(helper.inActionMode());
		assertFalse(helper.isActionBarVisible());
		// One Done click and two finishActionMode calls, each routed through onOptionsItemSelected
		// with the Done id.
		assertEquals(Arrays.asList(R.id.cer_menu_cab_done, R.id.cer_menu_cab_done, R.id.cer_menu_cab_done), host.selected);
	}

	@Test
	@Config(qualifiers = "w240dp-h400dp-mdpi")
	public void buttonsFillTheWidthLeftByBackAndOverflow() {
		// 240 px hold five 48 px buttons; one is kept for Back, and one for the overflow button when
		// there is no menu key. "always" comes first, then "ifRoom" in menu order.
		Activity activity = Robolectric.setupActivity(Activity.class);
		new ActionBarHelper(activity);
		// At mdpi one dp is one pixel, so each button is 48 px and 240 px holds five.
		assertEquals(48, ActionBarHelper.getActionItemWidth(activity));

		ShadowViewConfiguration.setHasPermanentMenuKey(true);
		// Five slots less one for Back leave four buttons when a menu key exists.
		assertEquals(Arrays.asList(R.id.cer_menu_view, R.id.cer_menu_bookmarks, R.id.cer_menu_comments,
				R.id.cer_menu_search), buttons(activity, R.menu.cer_render, false));
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		// Without a menu key, one more slot goes to the overflow button, which leaves three.
		assertEquals(Arrays.asList(R.id.cer_menu_view, R.id.cer_menu_bookmarks, R.id.cer_menu_comments),
				buttons(activity, R.menu.cer_render, false));
		// Selection menus have no action items: all of them go to the overflow.
		assertEquals(new ArrayList<Integer>(), buttons(activity, R.menu.cer_text_box_sel_actions, true));
		// All five selection items are still returned, just none as a button.
		assertEquals(5, ActionBarHelper.getActionMenuItems(activity, R.menu.cer_text_box_sel_actions, true).size());
	}
}
