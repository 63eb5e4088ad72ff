/*
 * A floating annotation toolbar that inflates its button layout and wires each drawing-tool button
 * to set a draw mode on the attached RenderView. Its pin and close buttons flip a saved
 * preference. init must supply the RenderView before the view is attached, because
 * onAttachedToWindow calls update, which reads renderView, and every click handler uses it too.
 * update rebuilds the RelativeLayout placement from the saved side preference and pin state, and
 * it hides the shape and note tools in reading view. show fades the bar in or out, and a long
 * press on any button shows its tag text as a toast near it.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class Toolbar extends LinearLayout {
    
    private RenderView renderView;
    /**
     * Set true when a fade starts and false when it ends; show ignores every request while it is
     * true.
     */
    private boolean    animating;

    public Toolbar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cer_toolbar, this, true);

        View closeButton = findViewById(R.id.cer_btn_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unpinning clears the preference, then update swaps the close button for the pin
                // button before the overlay bars are hidden.
                Prefs.setToolbarPinned(context, false);
                update();
                renderView.showOverlayBars(false);
            }
        });
        closeButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showToast(v);
                return true;
            }
        });
        
        View pinButton = findViewById(R.id.cer_btn_pin);
        pinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pinning stores true, so update hides the pin button and shows the close button.
                Prefs.setToolbarPinned(context, true);
                update();
                renderView.showOverlayBars(false);
            }
        });
        pinButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showToast(v);
                return true;
            }
        });
        
        // Each tool button hides the overlay bars and switches RenderView to its mode; these first
        // three stay visible in reading view, while update hides the seven below there.
        hookButton(R.id.cer_btn_highlight, RenderView.DM_HIGHLIGHT);
        hookButton(R.id.cer_btn_underline, RenderView.DM_UNDERLINE);
        hookButton(R.id.cer_btn_crossout, RenderView.DM_CROSSOUT);

        hookButton(R.id.cer_btn_stickynote, RenderView.DM_STICKY_NOTE);
        hookButton(R.id.cer_btn_textbox, RenderView.DM_TEXT_BOX);
        hookButton(R.id.cer_btn_freehand, RenderView.DM_FREEHAND);

        hookButton(R.id.cer_btn_line, RenderView.DM_LINE);
        hookButton(R.id.cer_btn_arrow, RenderView.DM_ARROW);
        hookButton(R.id.cer_btn_rectangle, RenderView.DM_RECTANGLE);
        hookButton(R.id.cer_btn_oval, RenderView.DM_OVAL);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // adjustLayout must run first: it sets the vertical margins on the current params, and
        // update then copies those margins into the fresh RelativeLayout params.
        adjustLayout();
        update();
    }
    
    private void adjustLayout() {
        Activity activity = (Activity) getContext();
        // Top and bottom margins are each the bar size plus 8 scaled units; the casts require an
        // Activity context and parent-supplied margin params.
        int margin = Utils.getBarSize(activity) + Utils.calcScaledPixelSize(activity, 8);
        
        ViewGroup.MarginLayoutParams bol = (ViewGroup.MarginLayoutParams) getLayoutParams();
        bol.setMargins(bol.leftMargin, margin, bol.rightMargin, margin);
        requestLayout();
    }
    
    private void hookButton(int buttonId, final int drawMode) {
        View btn = findViewById(buttonId);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                renderView.showOverlayBars(false);
                renderView.setDrawMode(drawMode);
            }
        });
        btn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showToast(v);
                return true;
            }
        });
    }
   
    public void init(RenderView rv) {
        renderView = rv;
    }
    
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the margins are recomputed here; alignment rules stay as the last update left them.
        adjustLayout();
    }

    /**
     * Returns true only when a fade actually starts, and false when one is already running or the
     * bar is already in the requested state.
     */
    public boolean show(boolean show) {
        boolean changed = true;
        if (!animating) {
            // For example, show(true) while VISIBLE returns false; an INVISIBLE bar matches
            // neither branch, so it also returns false.
            if ((show && getVisibility() == View.GONE) || (!show && getVisibility() == View.VISIBLE)) {
                // Refreshes placement and button visibility from current preferences before the
                // fade begins.
                update();
                final AlphaAnimation anim = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }
                });
                startAnimation(anim);
                setVisibility(show ? View.VISIBLE : View.GONE);
            }
            else {
                changed = false;
            }
        }
        else {
            changed = false;
        }
        return changed;
    }
    
    private void showToast(View button) {
        // The button's tag holds the hint text; a missing or empty tag shows nothing, and a
        // non-String tag would fail the cast.
        String text = (String) button.getTag();
        if (text != null && text.length() > 0) {
            // Calculate position
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int[] location = new int[2];
            button.getLocationOnScreen(location);
            // Gravity RIGHT measures x from the screen's right edge, so with a screen width of
            // 1080 and a button at left 1000 with width 80, x = 1080 - 1000 + 40 = 120.
            int x = screenWidth - location[0] + button.getWidth()/2;
            int y = location[1];
            renderView.getLocationOnScreen(location);
            // Makes y relative to RenderView's top, so a button at 500 over a view at 100 gives
            // 400.
            y -= location[1];
            // Show toast
            Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP|Gravity.RIGHT, x, y);
            toast.show();
        }
    }
    
    public void update() {
        // layout
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams oldParams = getLayoutParams();
        if (oldParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams oldMargins = (ViewGroup.MarginLayoutParams) oldParams;
            rLayoutParams.setMargins(oldMargins.leftMargin, oldMargins.topMargin, oldMargins.rightMargin, oldMargins.bottomMargin);
        }
        Context context = getContext();
        String position = Prefs.getCommentingTools(context);
        // Any value other than "left" aligns the bar to the right.
        if (position.equals("left")) {
            rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        else {
            rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        rLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        setLayoutParams(rLayoutParams);
        // pin
        boolean pinned = Prefs.getToolbarPinned(context);
        // Exactly one of close and pin is visible: close when pinned, pin when not.
        findViewById(R.id.cer_btn_close).setVisibility(pinned ? View.VISIBLE : View.GONE);
        findViewById(R.id.cer_btn_pin).setVisibility(pinned ? View.GONE : View.VISIBLE);
        // tools
        if (renderView.isReadingView()) {
            findViewById(R.id.cer_btn_stickynote).setVisibility(View.GONE);
            findViewById(R.id.cer_btn_textbox).setVisibility(View.GONE);
            findViewById(R.id.cer_btn_freehand).setVisibility(View.GONE);
            findViewById(R.id.cer_btn_line).setVisibility(View.GONE);
            findViewById(R.id.cer_btn_arrow).setVisibility(View.GONE);
            findViewById(R.id.cer_btn_rectangle).setVisibility(View.GONE);
            findViewById(R.id.cer_btn_oval).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.cer_btn_stickynote).setVisibility(View.VISIBLE);
            findViewById(R.id.cer_btn_textbox).setVisibility(View.VISIBLE);
            findViewById(R.id.cer_btn_freehand).setVisibility(View.VISIBLE);
            findViewById(R.id.cer_btn_line).setVisibility(View.VISIBLE);
            findViewById(R.id.cer_btn_arrow).setVisibility(View.VISIBLE);
            findViewById(R.id.cer_btn_rectangle).setVisibility(View.VISIBLE);
            findViewById(R.id.cer_btn_oval).setVisibility(View.VISIBLE);
        }
        requestLayout();
    }

}
