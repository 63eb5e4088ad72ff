/*
 * Wraps the ActionBarCompat view from the activity's layout and switches it between the normal
 * menu and an action-mode menu by reloading the bar through loadMenu with a flag. The last
 * resource id of each menu is kept, so finishActionMode can restore the normal menu and callers
 * can ask which action menu is up. The static helpers need no bar: from the screen width and the
 * menu XML they work out which items become buttons, and they report whether a menu key or the
 * overflow button carries the rest. The static appContext is set by the constructor, so one helper
 * must exist before isSystemMenuButtonAvailable runs on Ice Cream Sandwich or later.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.Vector;

/**
 * Drives the viewer's ActionBarCompat (cer_action_bar in cer_render): the normal bar with the
 * title and a menu's action buttons, and the contextual action mode with its own menu and a Done
 * button. The static part decides which items of a menu show as buttons, for the bar and for
 * RenderScreen, which hides those items from the options menu.
 */
public class ActionBarHelper
{
	/**
	 * Namespace of the android: attributes that getActionMenuItems reads from the menu XML.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Shared by all helpers and replaced by each new one; only isSystemMenuButtonAvailable reads
	 * it.
	 */
	private static Context appContext;

	private Activity activity;
	private ActionBarCompat bar;
	private int menuResId;
	/**
	 * Kept apart from menuResId so that finishActionMode can reload the normal menu after action
	 * mode has replaced the bar's content.
	 */
	private int actionModeMenuResId;

	public ActionBarHelper(Activity activity) {
		this.activity = activity;
		appContext = activity.getApplicationContext();
		bar = (ActionBarCompat) activity.findViewById(R.id.cer_action_bar);
	}

	/**
	 * Loads the menu with action mode off, sets the title from the activity and makes the bar
	 * visible; the id is remembered for finishActionMode.
	 */
	public void showActionBar(int menuResId) {
		this.menuResId = menuResId;
		bar.loadMenu(activity, menuResId, false);
		((TextView) bar.findViewById(R.id.cer_title)).setText(activity.getTitle());
		bar.show(true);
	}

	public void hideActionBar() {
		bar.show(false);
	}

	public boolean isActionBarVisible() {
		return bar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Reloads the bar with the action-mode flag set; the normal menu id is left untouched so that
	 * finishing can restore it.
	 */
	public void startActionMode(int menuResId) {
		actionModeMenuResId = menuResId;
		bar.loadMenu(activity, menuResId, true);
		bar.show(true);
	}

	public boolean inActionMode() {
		return bar.inActionMode();
	}

	public int getActionModeMenuResId() {
		return actionModeMenuResId;
	}

	/**
	 * Leaves action mode the way the bar's Done button does: the activity gets the Done item,
	 * which RenderScreen hands to RenderView.onActionModeDone. With hide the bar ends hidden,
	 * otherwise it goes back to its normal menu.
	 */
	public void finishActionMode(boolean hide) {
		// The bar is hidden or reloaded before the Done item goes out, so the activity's handler
		// runs on the bar's new state.
		if (hide)
			bar.show(false);
		else
			bar.loadMenu(activity, menuResId, false);
		// The Done item carries only its id; the three -1 values mean no title, no icon and no
		// show-as-action value.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, R.id.cer_menu_cab_done, -1, -1, -1));
	}

	/**
	 * The button of the item with this id; the overflow button, or the bar itself, when the item
	 * is not shown as a button.
	 */
	public View findActionItem(int itemId) {
		// Action buttons are views whose id is the menu item's id.
		View view = bar.findViewById(itemId);
		if (view == null) {
			view = bar.findViewById(R.id.cer_menu_moreoverflow);
			// With no overflow button showing, the bar itself is returned instead.
			if (view.getVisibility() != View.VISIBLE)
				view = bar;
		}
		return view;
	}

	/**
	 * Devices before Honeycomb are taken to have a menu key and Honeycomb devices not; from Ice
	 * Cream Sandwich on the platform is asked, through appContext.
	 */
	public static boolean isSystemMenuButtonAvailable() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return false;
		return ViewConfiguration.get(appContext).hasPermanentMenuKey();
	}

	/**
	 * Without a menu key the items that are not buttons go to the bar's overflow button, and so
	 * do they in action mode, where the system menu does not show the action mode's menu.
	 */
	public static boolean isOverflowMenuAvailable(boolean actionMode) {
		return actionMode || !isSystemMenuButtonAvailable();
	}

	/**
	 * The bar's Back button stands in for the platform action bar's home/up button.
	 */
	public static boolean isBackButtonDesireable() {
		return true;
	}

	/**
	 * Full display width in pixels, with no margins taken off.
	 */
	public static int getAvailableWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Each button is taken to be Utils.getBarSize wide; the division in getActionMenuItems needs
	 * this to be above zero.
	 */
	public static int getActionItemWidth(Activity activity) {
		return Utils.getBarSize(activity);
	}

	/**
	 * The top-level items of the menu, in menu order, each marked whether it shows as a button.
	 * One button's width is kept for the Back or Done button at the bar's left, and one for the
	 * overflow button when some items are left for it. "always" items are buttons in any case;
	 * "ifRoom" items become buttons in menu order while slots remain.
	 */
	public static Vector<ActionMenuItem> getActionMenuItems(Activity activity, int menuResId, boolean actionMode) {
		Vector<ActionMenuItem> items = new Vector<ActionMenuItem>();
		Vector<Integer> showFlags = new Vector<Integer>();
		// The menu XML is walked with a pull parser; depth 2 holds the items directly under the
		// root menu tag, so items of submenus are skipped.
		XmlResourceParser parser = activity.getResources().getXml(menuResId);
		try {
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2 && parser.getName().equals("item")) {
					// Items start as never shown; the flags read from the XML go to the parallel
					// showFlags list, index for index. A missing id gives 0, and a missing title
					// or icon gives -1.
					items.add(new ActionMenuItem(activity, parser.getAttributeResourceValue(ANDROID_NS, "id", 0),
							parser.getAttributeResourceValue(ANDROID_NS, "title", -1),
							parser.getAttributeResourceValue(ANDROID_NS, "icon", -1), MenuItem.SHOW_AS_ACTION_NEVER));
					showFlags.add(parser.getAttributeIntValue(ANDROID_NS, "showAsAction", MenuItem.SHOW_AS_ACTION_NEVER));
				}
			}
		} catch (Exception e) {
			// A menu that cannot be read shows no buttons.
		} finally {
			parser.close();
		}

		// Counts the items that must be buttons and the ones that may be.
		int always = 0, ifRoom = 0;
		for (int flags : showFlags) {
			if ((flags & MenuItem.SHOW_AS_ACTION_ALWAYS) != 0)
				always++;
			else if ((flags & MenuItem.SHOW_AS_ACTION_IF_ROOM) != 0)
				ifRoom++;
		}
		// Example: a 720 px screen with 96 px buttons gives 720 / 96 - 1 = 6 slots after the Back
		// or Done button. A menu of 1 always, 3 ifRoom and 1 never item with no menu key loses one
		// slot to overflow (4 < 5), keeps 4 after the always item, and all 3 ifRoom items become
		// buttons.
		int slots = getAvailableWidth(activity) / getActionItemWidth(activity) - 1;
		// An overflow slot is reserved when some items are never buttons, or when the wanted
		// buttons outnumber the slots so that some ifRoom items must overflow.
		if (isOverflowMenuAvailable(actionMode) && (always + ifRoom < items.size() || always + ifRoom > slots))
			slots--;
		// Always items take their slots first, even when that makes slots negative; in that case
		// no ifRoom item gets one.
		slots -= always;
		// Remaining slots go to ifRoom items in menu order, so earlier items win when room runs
		// out.
		for (int i = 0; i < items.size(); i++) {
			int flags = showFlags.elementAt(i);
			if ((flags & MenuItem.SHOW_AS_ACTION_ALWAYS) != 0) {
				// Chosen items are all marked ALWAYS, the one value getShownAsAction tests.
				items.elementAt(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else if ((flags & MenuItem.SHOW_AS_ACTION_IF_ROOM) != 0 && slots > 0) {
				items.elementAt(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				slots--;
			}
		}
		return items;
	}

	/**
	 * A menu item of the compat bar: the id, title and icon of a menu's item, whether it shows as
	 * a button, or just an id that the bar hands to onOptionsItemSelected. -1 stands for no
	 * title, no icon or no show-as-action value.
	 */
	public static class ActionMenuItem implements MenuItem
	{
		/**
		 * Used to resolve the title text and the icon drawable on each get.
		 */
		private Context ctx;
		private int itemId;
		private int titleResId;
		private int iconResId;
		private int showAsAction;

		public ActionMenuItem(Context ctx, int itemId, int titleResId, int iconResId, int showAsAction) {
			this.ctx = ctx;
			this.itemId = itemId;
			this.titleResId = titleResId;
			this.iconResId = iconResId;
			this.showAsAction = showAsAction;
		}

		/**
		 * An ifRoom item that got no slot keeps NEVER and so reads false here.
		 */
		public boolean getShownAsAction() {
			return showAsAction == SHOW_AS_ACTION_ALWAYS;
		}

		public int getItemId() { return itemId; }
		public CharSequence getTitle() { return titleResId != -1 ? ctx.getText(titleResId) : null; }
		public Drawable getIcon() { return iconResId != -1 ? ctx.getResources().getDrawable(iconResId) : null; }
		public void setShowAsAction(int actionEnum) { showAsAction = actionEnum; }

		/**
		 * Only what the bar needs is stored: the id, the title and icon resource ids and the show
		 * value. The other setters change nothing, and the other getters return fixed defaults.
		 */
		public int getGroupId() { return 0; }
		public int getOrder() { return 0; }
		public MenuItem setTitle(CharSequence title) { return this; }
		public MenuItem setTitle(int title) { titleResId = title; return this; }
		public MenuItem setTitleCondensed(CharSequence title) { return this; }
		public CharSequence getTitleCondensed() { return getTitle(); }
		public MenuItem setIcon(Drawable icon) { return this; }
		public MenuItem setIcon(int iconRes) { iconResId = iconRes; return this; }
		public MenuItem setIntent(Intent intent) { return this; }
		public Intent getIntent() { return null; }
		public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
		public MenuItem setNumericShortcut(char numericChar) { return this; }
		public char getNumericShortcut() { return 0; }
		public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
		public char getAlphabeticShortcut() { return 0; }
		public MenuItem setCheckable(boolean checkable) { return this; }
		public boolean isCheckable() { return false; }
		public MenuItem setChecked(boolean checked) { return this; }
		public boolean isChecked() { return false; }
		public MenuItem setVisible(boolean visible) { return this; }
		public boolean isVisible() { return true; }
		public MenuItem setEnabled(boolean enabled) { return this; }
		public boolean isEnabled() { return true; }
		public boolean hasSubMenu() { return false; }
		public SubMenu getSubMenu() { return null; }
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) { return this; }
		public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
		/**
		 * Same effect as setShowAsAction, but returns the item for chaining.
		 */
		public MenuItem setShowAsActionFlags(int actionEnum) { showAsAction = actionEnum; return this; }
		public MenuItem setActionView(View view) { return this; }
		public MenuItem setActionView(int resId) { return this; }
		public View getActionView() { return null; }
		public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
		public ActionProvider getActionProvider() { return null; }
		public boolean expandActionView() { return false; }
		public boolean collapseActionView() { return false; }
		public boolean isActionViewExpanded() { return false; }
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
	}
}
