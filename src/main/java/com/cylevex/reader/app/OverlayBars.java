/*
 * An overlay layout holding a title, a page-number label and a NavigationBar, shown and hidden
 * with a 300 ms fade. Page picks the user makes on the nav bar call renderView.gotoPage.
 * updateViews copies the current page and title into the labels and the nav bar. init must run
 * before show or updateViews, since both read renderView. Showing tells the renderer whether
 * thumbnails are visible, and hiding clears its thumbnail array 100 ms after the fade ends.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OverlayBars extends RelativeLayout implements NavigationBar.OnNavigationBarChangeListener
{
	private NavigationBar navBar;
	private TextView pageNumView;
	private TextView titleView;
	private boolean animating;
	private RenderView renderView;
	
	public OverlayBars(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.cer_overlay_bars, this, true);
		
		titleView = (TextView)findViewById(R.id.cer_title_display);
		titleView.setVisibility(INVISIBLE);
		pageNumView = (TextView)findViewById(R.id.cer_pagenum_display);
		pageNumView.setVisibility(INVISIBLE);
		navBar = (NavigationBar)findViewById(R.id.cer_nav_bar);
		navBar.setOnNavigationBarChangeListener(this);
	}

	/**
	 * Sets the action-bar spacer and nav bar to the activity's bar size. It runs on attach and on
	 * configuration change so the heights follow the current bar size.
	 */
	private void adjustLayout()
	{
		int barHeight = Utils.getBarSize((Activity)getContext());

		View barSpacer = findViewById(R.id.cer_action_bar_spacer);
		LayoutParams params = (LayoutParams)barSpacer.getLayoutParams();
		params.height = Utils.getBarSize((Activity)getContext());
		barSpacer.setLayoutParams(params);

		View navBar = findViewById(R.id.cer_nav_bar);
		params = (LayoutParams)navBar.getLayoutParams();
		params.height = barHeight;
		navBar.setLayoutParams(params);
		
		requestLayout();
	}
	
	public NavigationBar getNavBar()
	{
		return navBar;
	}

	public void init(RenderView rv)
	{
		renderView = rv;
		navBar.init(rv);
	}
	
	@Override
	protected void onAttachedToWindow()
	{		
		super.onAttachedToWindow();
		adjustLayout();
	}
	
	@Override
	public void onNavigationBarChanged(NavigationBar navBar, int pageNum, boolean fromUser)
	{
		// Only user touches navigate, so programmatic page changes do not loop back into gotoPage.
		if (fromUser)
		{
			renderView.gotoPage(pageNum, null, true, true);
		}
	}

	/**
	 * Returns true only if a transition started. Calls are ignored while a fade is running or when
	 * the view is already in the requested state; an INVISIBLE view matches neither branch.
	 */
	public boolean show(final boolean show)
	{
		boolean didChange = false;
		
		if (!animating)
		{
			// && binds tighter than ||, so this reads as (show and GONE) or (hide and VISIBLE).
			if (show && getVisibility() == GONE || !show && getVisibility() == VISIBLE)
			{
				RenderState rs = renderView.getRenderState();
				rs.pdfRender.setThumbnailVisibility(show);
				
				updateViews(false);

				AlphaAnimation anim = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
				anim.setDuration(300);
				anim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						animating = false;
						if (!show) // Release the thumbnail array shortly after hiding.
						{
							postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									RenderState rs = renderView.getRenderState();
									if (rs.pdfRender != null)
									{
										rs.pdfRender.setThumbnailArray(null);
									}
								}
							}, 100);
						}
					}

					@Override public void onAnimationRepeat(Animation animation) { }
					@Override public void onAnimationStart(Animation animation) { animating = true; }
				});
				startAnimation(anim);

				setVisibility(show ? VISIBLE: GONE);
				didChange = true;
			}
		}
		
		return didChange;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{		
		super.onConfigurationChanged(newConfig);
		adjustLayout();
	}

	/**
	 * Fills "%1" with pageNum and "%2" with renderView's page count in the page resource string,
	 * then makes the label visible if it is not shown.
	 */
	private void updatePageNumView(int pageNum, int numPages)
	{
		String displayString = renderView.getContext().getResources().getString(R.string.cer_misc_page);
		displayString = Utils.replace(displayString, "%1", Integer.toString(pageNum));
		displayString = Utils.replace(displayString, "%2", Integer.toString(renderView.getNumPages()));
		pageNumView.setText(displayString);
		
		if (!pageNumView.isShown())
		{
			pageNumView.setVisibility(VISIBLE);
		}
	}
	
	public void updateViews(boolean invalidateNavBarOnly)
	{
		if (!invalidateNavBarOnly)
		{
			RenderState rs = renderView.getRenderState();
			int pageNum;
			// While flinging, the page most visible at the current scroll is shown, so the label
			// and thumbnail follow the scroll.
			if (renderView.isFlinging())
			{
				pageNum = rs.rc.getMostVisiblePage(rs.scroll);
			}
			else
			{
				pageNum = renderView.getPageNum();
			}
			int numPages = renderView.getNumPages();
			
			titleView.setText(rs.docTitle);
			if (!titleView.isShown())
			{
				titleView.setVisibility(View.VISIBLE);
			}
			
			updatePageNumView(pageNum, numPages);

			navBar.setCurPageNum(pageNum);
		}

		// The nav bar is always redrawn; passing true skips only the label and page updates.
		navBar.postInvalidate();
	}
}
