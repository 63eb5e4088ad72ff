/*
 * Custom action bar built on a RelativeLayout. loadMenu reads menu items through ActionBarHelper,
 * adds an ImageButton for each item shown as an action, counts the rest as overflow when the
 * helper allows it, and chains the buttons right to left ending at the overflow button. Fixed
 * children (back, title, done, separator, overflow) survive reloads, and clear removes only the
 * generated buttons. Every click ends in activity.onOptionsItemSelected. Overflow opens a
 * PopupMenu on Honeycomb and later, and a list dialog otherwise. onLayout hides the title when the
 * buttons would crowd it, and onConfigurationChanged resizes and rebuilds. loadMenu must run
 * before the other methods, since it sets activity and items.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Vector;

public class ActionBarCompat extends RelativeLayout {

    private Activity activity;
    /**
     * Kept so the menu can be rebuilt after a configuration change and inflated again for the
     * overflow popup.
     */
    private int menuResId;
    /**
     * Number of items not shown as actions, counted only when overflow is available. It decides
     * whether the overflow button shows and sizes the arrays for the older dialog.
     */
    private int overflowCount;
    private Vector<ActionBarHelper.ActionMenuItem> items;
    private boolean actionMode;
    private PopupMenu overflowMenu;
    private AlertDialog overflowDialog;
    /**
     * Fade currently running, kept so that a new show call can cancel it. Its end listener resets
     * it to null.
     */
    private AlphaAnimation anim;

    public ActionBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void clear() {
        // Walks backwards so that removeViewAt does not shift the indices still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View view = getChildAt(i);
            int id = view.getId();

            if ((id != R.id.cer_menu_back) && (id != R.id.cer_title) && (id != R.id.cer_menu_cab_done)
                    && (id != R.id.cer_bar_separator) && (id != R.id.cer_menu_moreoverflow)) {
                removeViewAt(i);
            }
        }
    }

    public boolean inActionMode() {
        return actionMode;
    }

    public void loadMenu(Activity activity, int menuResId, boolean actionMode) {
        this.activity = activity;
        this.menuResId = menuResId;
        this.actionMode = actionMode;
        Resources res = this.activity.getResources();

        if (actionMode) {
            setBackgroundDrawable(res.getDrawable(R.drawable.cer_cab_background_top_holo_dark));
        } else {
            setBackgroundColor(res.getColor(R.color.cer_bar_background));
        }

        // Clearing first keeps repeated loadMenu calls from stacking duplicate buttons.
        clear();

        items = ActionBarHelper.getActionMenuItems(this.activity, menuResId, actionMode);

        Vector<ImageButton> btns = new Vector<ImageButton>();
        boolean canOverflow = ActionBarHelper.isOverflowMenuAvailable(actionMode);
        overflowCount = 0;

        int i = 0;
        while ((i < items.size())) {
            final ActionBarHelper.ActionMenuItem item = items.elementAt(i);

            // An item that is neither shown as an action nor allowed into overflow gets no button
            // and no overflow entry.
            if (item.getShownAsAction()) {
                final ImageButton btn = (ImageButton) LayoutInflater.from(this.activity)
                        .inflate(R.layout.cer_action_item, this, false);

                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActionBarCompat.this.activity.onOptionsItemSelected(item);
                    }
                });

                btn.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Shows the item title next to the button. The x offset is measured from
                        // the right edge of the screen and places the toast's right edge at the
                        // button's centre. For example, with a screen 720 wide and a button at x
                        // 600 that is 80 wide, the offset is 720-600-40=80. The toast sits one
                        // button height below the top.
                        int width = getContext().getResources().getDisplayMetrics().widthPixels;
                        int[] loc = new int[2];
                        btn.getLocationOnScreen(loc);
                        Toast toast = Toast.makeText(getContext(), item.getTitle(), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.RIGHT, width - loc[0] - btn.getWidth() / 2,
                                btn.getHeight());
                        toast.show();
                        return true;
                    }
                });

                // The item id becomes the view id so the next button to the left can be anchored
                // LEFT_OF it.
                btn.setId(item.getItemId());
                btn.setImageDrawable(item.getIcon());
                addView(btn);
                btns.add(btn);
            } else if (canOverflow) {

                overflowCount++;
            }
            i++;
        }

        final View backBtn = findViewById(R.id.cer_menu_back);
        backBtn.setVisibility((!actionMode && ActionBarHelper.isBackButtonDesireable()) ? View.VISIBLE : View.GONE);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends a synthetic item with android.R.id.home, so the activity handles it as the
                // platform's Up action.
                ActionBarHelper.ActionMenuItem item = new ActionBarHelper.ActionMenuItem(ActionBarCompat.this.activity,
                        android.R.id.home, -1, -1, -1);
                ActionBarCompat.this.activity.onOptionsItemSelected(item);
            }
        });

        final View doneBtn = findViewById(R.id.cer_menu_cab_done);
        final View sepView = findViewById(R.id.cer_bar_separator);
        doneBtn.setVisibility(actionMode ? View.VISIBLE : View.GONE);
        sepView.setVisibility(actionMode ? View.VISIBLE : View.GONE);
        doneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding through show(false) also ends action mode before the activity hears about
                // the done item.
                show(false);
                ActionBarHelper.ActionMenuItem item = new ActionBarHelper.ActionMenuItem(ActionBarCompat.this.activity,
                        R.id.cer_menu_cab_done, -1, -1, -1);
                ActionBarCompat.this.activity.onOptionsItemSelected(item);
            }
        });

        final View overflowBtn = findViewById(R.id.cer_menu_moreoverflow);
        overflowBtn.setVisibility((overflowCount > 0) ? View.VISIBLE : View.GONE);
        overflowBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionBarCompat.this.showOverflowMenu(ActionBarCompat.this.activity, ActionBarCompat.this.menuResId);
            }
        });

        // Lays the buttons out from right to left. The last button aligns to the parent's right
        // when there is no overflow; otherwise it sits left of the overflow button. Each earlier
        // button sits left of the one after it. For example, with A, B, C and overflow: C is left
        // of the overflow, B left of C, A left of B.
        int lastId = R.id.cer_menu_moreoverflow;
        for (i = btns.size() - 1; i >= 0; i--) {
            ImageButton btn = btns.elementAt(i);
            RelativeLayout.LayoutParams p = (LayoutParams) btn.getLayoutParams();
            if (i == btns.size() - 1 && overflowCount == 0) {
                p.addRule(ALIGN_PARENT_RIGHT);
            } else {
                p.addRule(LEFT_OF, lastId);
            }
            btn.setLayoutParams(p);
            lastId = btn.getId();
        }
        requestLayout();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // The bar height is recalculated for the new configuration. getContext must be an Activity
        // for this cast to work.
        lp.height = Utils.getBarSize((Activity) getContext());
        setLayoutParams(lp);
        // Any open overflow belongs to the old layout, so it is closed, and the menu is rebuilt
        // only while the bar is shown.
        if (isShown()) {
            if (overflowMenu != null) {
                overflowMenu.dismiss();
            }
            if (overflowDialog != null) {
                overflowDialog.dismiss();
            }
            loadMenu(activity, menuResId, actionMode);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View title = findViewById(R.id.cer_title);
        if (actionMode) {
            title.setVisibility(View.INVISIBLE);
        } else {
            // Counts the children that come after the title in child order, which includes the
            // buttons loadMenu appends. The title is hidden once its right edge reaches the space
            // those children need at one item width each. For example, with 720 available, an item
            // width of 96 and 3 children, the limit is 432, so a title ending at 450 is hidden.
            int childCount = this.getChildCount() - indexOfChild(title) - 1;
            int availWidth = ActionBarHelper.getAvailableWidth(activity);
            int itemWidth = ActionBarHelper.getActionItemWidth(activity);
            if (title.getRight() >= availWidth - (itemWidth * childCount)) {
                title.setVisibility(View.INVISIBLE);
            } else {
                title.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true only when visibility actually changes. Hiding always clears action mode, even
     * when the bar is already hidden. From INVISIBLE, neither branch applies and nothing changes.
     */
    public boolean show(boolean show) {
        boolean result = false;
        if (show == false) {
            actionMode = false;
        }
        if (anim != null) {
            anim.cancel();
        }
        // Calling show(true) on a GONE bar fades it in from 0 to 1 over 300 ms and makes it
        // VISIBLE at once. Calling show(true) on a bar that is already visible returns false and
        // starts no animation.
        if ((show == true && getVisibility() == View.GONE) || (show == false && getVisibility() == View.VISIBLE)) {
            result = true;
            anim = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    anim = null;
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationStart(Animation arg0) {
                }
            });
            startAnimation(anim);
            setVisibility(show ? VISIBLE : GONE);
        }
        return result;
    }

    public void showOverflowMenu(final Activity activity, int menuResId) {
        if (overflowCount > 0) {
            // On Honeycomb and later, the full menu is inflated into a PopupMenu. Items that
            // already have buttons are hidden, and the activity can adjust the rest through
            // onPrepareOptionsMenu.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                overflowMenu = new PopupMenu(activity, findViewById(R.id.cer_menu_moreoverflow));
                overflowMenu.getMenuInflater().inflate(menuResId, overflowMenu.getMenu());

                Iterator<ActionBarHelper.ActionMenuItem> it = items.iterator();
                while (it.hasNext()) {
                    ActionBarHelper.ActionMenuItem item = it.next();
                    if (item.getShownAsAction()) {
                        overflowMenu.getMenu().findItem(item.getItemId()).setVisible(false);
                    }
                }
                activity.onPrepareOptionsMenu(overflowMenu.getMenu());

                overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return activity.onOptionsItemSelected(item);
                    }
                });
                overflowMenu.show();
            } else {
                // overflowCount > 0 means overflow was allowed in loadMenu, so every item not
                // shown as an action was counted and these arrays fit exactly.
                final int[] ids = new int[overflowCount];
                CharSequence[] titles = new CharSequence[overflowCount];

                int i = 0;
                Iterator<ActionBarHelper.ActionMenuItem> it = items.iterator();
                while (it.hasNext()) {
                    ActionBarHelper.ActionMenuItem item = it.next();
                    if (item.getShownAsAction() == false) {
                        ids[i] = item.getItemId();
                        titles[i] = item.getTitle();
                        i++;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The tapped index is mapped back through ids to a synthetic item, because
                        // the dialog only knows titles.
                        ActionBarHelper.ActionMenuItem actionItem = new ActionBarHelper.ActionMenuItem(activity,
                                ids[item], -1, -1, -1);
                        activity.onOptionsItemSelected(actionItem);
                    }
                });
                overflowDialog = builder.show();
                overflowDialog.setCanceledOnTouchOutside(true);
            }
        }
    }
}
