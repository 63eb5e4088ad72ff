/*
 * Builds the reader's view-options popup, which sets page versus reflowed display, a colour scheme
 * and screen brightness, and places itself under an action bar item. The constructor inflates the
 * layout, reads the current state from the render view and Prefs, and then attaches listeners.
 * Those listeners pass each choice on to the render view, to Prefs and to Utils. The three colour
 * toggles share their checked state through updateToggleButtons, which reads the stored background
 * colour back from Prefs. Brightness is stored as one int whose sign marks automatic mode.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.cylevex.reader.render.ColorMode;

public class ViewPopup extends ActionBarPopup {


    /**
     * Kept as fields so that updateToggleButtons can reset all three from any of their listeners.
     */
    private ToggleButton normalButton;
    private ToggleButton sepiaButton;
    private ToggleButton nightButton;


    public ViewPopup(final Activity activity, RenderView renderView) {
		super(activity, renderView);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.cer_view, null);
		setContentView(view);

        RadioGroup display = (RadioGroup) view.findViewById(R.id.cer_display);
        // The initial check is made before the listener is attached, so opening the popup does not
        // call setReadMode.
        display.check(renderView.isReadingView() ? R.id.cer_btn_reflowed_text : R.id.cer_btn_original_pages);
        display.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup display, int checkedId) {
                if (checkedId == R.id.cer_btn_original_pages) {
                    ViewPopup.this.renderView.setReadMode(false);
                } else {
                    ViewPopup.this.renderView.setReadMode(true);
                }
            }
        });

        normalButton = (ToggleButton) view.findViewById(R.id.cer_btn_normal);
        sepiaButton = (ToggleButton) view.findViewById(R.id.cer_btn_sepia);
        nightButton = (ToggleButton) view.findViewById(R.id.cer_btn_night);

        // Called before the listeners are attached, so setting the initial checked states does not
        // call setColorMode.
        updateToggleButtons();

        normalButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the button being checked acts. The unchecks done by updateToggleButtons
                // pass false here and are ignored.
                if (b) {
                    ViewPopup.this.renderView.setColorMode(Color.WHITE, Color.BLACK);
                    updateToggleButtons();
                }
            }
        });
        sepiaButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ViewPopup.this.renderView.setColorMode(ColorMode.SEPIA_BACK_COLOR, ColorMode.SEPIA_FORE_COLOR);
                    updateToggleButtons();
                }
            }
        });
        nightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ViewPopup.this.renderView.setColorMode(Color.BLACK, Color.LTGRAY);
                    updateToggleButtons();
                }
            }
        });

        final CheckBox autoCheckBox = (CheckBox)view.findViewById(R.id.cer_btn_auto);
        final SeekBar brightnessSeekBar = (SeekBar)view.findViewById(R.id.cer_bar_brightness);

        // A negative stored brightness means automatic brightness
        autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                brightnessSeekBar.setEnabled(!b);
                // The seek bar shows the brightness minus Prefs.MIN_BRIGHTNESS_VAL. Turning auto
                // on stores the same level negated, for example progress p gives -(p +
                // MIN_BRIGHTNESS_VAL), so the manual level comes back when auto is turned off.
                int brightness = brightnessSeekBar.getProgress() + Prefs.MIN_BRIGHTNESS_VAL;
                if (b) {
                    brightness = -brightness;
                }
                Prefs.setBrightness(activity, brightness);
                Utils.setBrightness(activity, brightness);
            }
        });

        int brightness = Prefs.getBrightness(activity);

        brightnessSeekBar.setMax(230);
        // Math.abs drops the auto sign. For example, a stored -(MIN_BRIGHTNESS_VAL + 40) gives
        // progress 40, and the negative sign checks the auto box below.
        brightnessSeekBar.setProgress(Math.abs(brightness) - Prefs.MIN_BRIGHTNESS_VAL);
        if (brightness < 0) {
            // The auto listener is already attached, so this call fires it. It stores and applies
            // the same negative value again, because progress plus MIN_BRIGHTNESS_VAL equals the
            // absolute value.
            autoCheckBox.setChecked(true);
            brightnessSeekBar.setEnabled(false);
        }

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Applies each step live while dragging but does not save it. Only
                // onStopTrackingTouch writes the final value to Prefs.
                int brightness = i + Prefs.MIN_BRIGHTNESS_VAL;
                Utils.setBrightness(activity, brightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging implies manual mode, so auto is cleared and the positive form of the
                // stored level is saved and applied before any progress changes arrive.
                autoCheckBox.setChecked(false);
                int brightness = Math.abs(Prefs.getBrightness(activity));
                Prefs.setBrightness(activity, brightness);
                Utils.setBrightness(activity, brightness);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int brightness = seekBar.getProgress() + Prefs.MIN_BRIGHTNESS_VAL;
                Prefs.setBrightness(activity, brightness);
            }
        });

        // Touching the disabled seek bar turns automatic brightness off
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only a press on the disabled bar is tested. A disabled seek bar gets no touches
                // of its own, so this is the only way to leave auto mode by touching it.
                if (!brightnessSeekBar.isEnabled() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] loc = new int[2];
                    view.getLocationOnScreen(loc);
                    int[] desipict_loc = new int[2];
                    brightnessSeekBar.getLocationOnScreen(desipict_loc);
                    // The event coordinates are relative to the view passed in. Adding that view's
                    // screen origin puts them in the same screen space as the seek bar's
                    // rectangle.
                    float x = motionEvent.getX() + loc[0];
                    float y = motionEvent.getY() + loc[1];
                    RectF rect = new RectF(desipict_loc[0], desipict_loc[1], desipict_loc[0] + brightnessSeekBar.getWidth(), desipict_loc[1] + brightnessSeekBar.getHeight());
                    if (rect.contains(x, y)) {
                        autoCheckBox.setChecked(false);
                        brightnessSeekBar.setEnabled(true);
                    }
                }
                // Returning false leaves the touch unconsumed, so normal dispatch still happens
                // after the bar is enabled.
                return false;
            }
        });

    }

    /**
     * Requires the action item with this id to be present, because its location is read directly.
     */
    public void show(ActionBarHelper actionBar, int id) {
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		View anchor = actionBar.findActionItem(id);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Only the anchor's x is used. The y comes from getTopPosition, so the popup's top edge
		// does not depend on the anchor's height.
		showAtLocation(renderView, Gravity.TOP|Gravity.LEFT, location[0], getTopPosition());
	}

    /**
     * The checked button is made unclickable so it cannot be unchecked, which keeps exactly one
     * colour mode shown. Any stored background other than white or sepia is shown as night.
     */
    private void updateToggleButtons() {
        int backColor = Prefs.getBackColor(activity);
        if (backColor == Color.WHITE) {
            normalButton.setChecked(true);
            normalButton.setClickable(false);
            sepiaButton.setChecked(false);
            sepiaButton.setClickable(true);
            nightButton.setChecked(false);
            nightButton.setClickable(true);
        } else if (backColor == ColorMode.SEPIA_BACK_COLOR) {
            normalButton.setChecked(false);
            normalButton.setClickable(true);
            sepiaButton.setChecked(true);
            sepiaButton.setClickable(false);
            nightButton.setChecked(false);
            nightButton.setClickable(true);
        } else {
            normalButton.setChecked(false);
            normalButton.setClickable(true);
            sepiaButton.setChecked(false);
            sepiaButton.setClickable(true);
            nightButton.setChecked(true);
            nightButton.setClickable(false);
        }
    }

    public void updateLayout(final ActionBarHelper actionBar, final int id, boolean delay) {
		renderView.postDelayed(new Runnable() {
			@Override
			public void run() {
				View anchor = actionBar.findActionItem(id);
				int[] location = new int[2];
				anchor.getLocationOnScreen(location);
				// Passing -1 for width and height keeps the popup's current size and moves only
				// its position.
				update(location[0], getTopPosition(), -1, -1);
			}
		}, delay ? 500 : 0);
	}
}
