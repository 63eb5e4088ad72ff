package com.cylevex.reader.app;

import android.widget.Scroller;

/**
 * This class runs fling and scroll animations on a RenderView, posting itself
 * each frame until the scroller finishes or the view can no longer scroll.
 */
public class FlingManager implements Runnable {  
    public FlingManager(RenderView renderView) {  
    	this.renderView=renderView;  
    	scroller=new Scroller(renderView.getContext());
    }  

    private void init()
    {  
    	// Stopping first removes any queued frame of this runnable. Positions restart at 0, so
    	// scroller coordinates are offsets from the gesture start.
    	stop();
    	lastX=0;  
    	lastY=0;  
    	aborted=false;  
    	flinging=true;  
    	hint=SCROLL_VIEW;
    }
    
    public boolean isFlinging() { 
    	return flinging; 
    }
    
    @Override
    public void run()  {  
    	// A frame that runs after stop() does nothing.
    	if(!aborted)    {  
    		//  
    		// Abort fling if reached end of document.  
    		//  
    		if (scroller.computeScrollOffset()) {  
    			int x=scroller.getCurrX();  
    			int y=scroller.getCurrY();  

    			if (x!=lastX || y!=lastY) {  
    				// Deltas are the negated scroller movement: going from x 0 to 30 sends dx -30.
    				int dx= lastX-x;  
    				int dy= lastY-y;

    				boolean pageScrolled= renderView.scrollDelta(dx,dy,hint);  
    				lastX= x;  
    				lastY= y;  

    				// Only the first delta of an animation carries SCROLL_VIEW; later ones carry
    				// SCROLL_SIZE.
    				if (hint==SCROLL_VIEW) {  
    					hint=SCROLL_SIZE;  
    				}

    				if (pageScrolled==false) {
    					RenderState rs= renderView.getRenderState();  
    					int maxX = rs.rc.getScrollRange().x-renderView.getClientWidth();  
    					int maxY = rs.rc.getScrollRange().y-renderView.getClientHeight();  

    					// Either edge counts, so the fling stops once both axes sit at 0 or at
    					// their maximum.
    					boolean hasSlidedToHorizontalEnd= rs.scroll.x==0 || rs.scroll.x==maxX; 
    					boolean hasSlidedToVerticalEnd= rs.scroll.y==0 || rs.scroll.y==maxY;  
    					  
    					if (hasSlidedToHorizontalEnd && hasSlidedToVerticalEnd) {
    						stop();  
    						renderView.scrollDelta(0,0,SCROLL_SYNCH);
    						return;  
    					}
    				}
    			}  
    			renderView.post(this);
    		} else {  
    			// Every animation that ends on its own finishes with a zero delta flagged
    			// SCROLL_SYNCH.
    			renderView.scrollDelta(0,0,SCROLL_SYNCH);
    			flinging=false;  
    		}
    	}    
    }  

    public void start(int vx,int vy) {  
    	init();  
    	scroller.fling(lastX, lastY,vx,vy,Integer.MIN_VALUE,Integer.MAX_VALUE,Integer.MIN_VALUE,Integer.MAX_VALUE);  
    	renderView.post(this);  
    } 

    /**
     * Fling within the given limits. When only one limit of an axis is set,
     * the final position on that axis is clamped to that limit.
     */
    public void start(int vx,int vy,int minX,int maxX,int minY,int maxY) {  
    	init();  
    	scroller.fling(lastX, lastY,vx,vy,minX,maxX,minY,maxY );
    	// With one limit set on an axis, the final position is pinned to that limit wherever the
    	// velocity would end.
    	if (minX!=Integer.MIN_VALUE && maxX==Integer.MAX_VALUE) {
    		scroller.setFinalX(minX);
    	}
    	else if (minX==Integer.MIN_VALUE && maxX!=Integer.MAX_VALUE) {
    		scroller.setFinalX(maxX);
    	}
    	if (minY!=Integer.MIN_VALUE && maxY==Integer.MAX_VALUE) {
    		scroller.setFinalY(minY);
    	}
    	else if (minY==Integer.MIN_VALUE && maxY!=Integer.MAX_VALUE) {
    		scroller.setFinalY(maxY);
    	}
    	renderView.post(this);  
    } 

    public void start(int deltax,int deltay,int duration) {  
    	init();  
    	scroller.startScroll(lastX, lastY,deltax,deltay,duration);  
    	renderView.post(this);  
    }  

    //Cancel any running animation.  
    public void stop() {  
    	aborted=true;  
    	flinging=false;  
    	// stop() sends no SCROLL_SYNCH to the view.
    	renderView.removeCallbacks(this);
    	scroller.abortAnimation();  	 	
    }  


    private Scroller scroller;  
    private int lastX;  
    private int lastY;  
    private int hint;  
    private boolean aborted;  
    private boolean flinging;  
    private RenderView renderView;  
    //  
    //Scroll synchronizing flags for the client layout.  
    //  
    private static final int SCROLL_VIEW=  1;  
    private static final int SCROLL_SIZE=  2;
    private static final int SCROLL_SYNCH= 3;
}
