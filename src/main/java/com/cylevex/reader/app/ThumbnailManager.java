package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.View;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.render.ColorMode;
import com.cylevex.reader.render.PDFObserver;
import com.cylevex.reader.render.RenderComps;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYDimension;
import com.cylevex.reader.render.XYRect;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * This class manages loading and storing of file thumbnails
 * 
 * ThumbnailManager uses an lruCache to store bitmaps for currently loaded files
 * If a thumbnail is not found in the lruCache, it uses a ThumbnailCache to store thumbnails off the heap on secondary storage and Renderthread to create a new thumbnail
 */
public class ThumbnailManager {
	
	private CachedThread cacheThread;
	
	private ThumbnailCache fileCache;
	
	private RenderThread renderThread;
		
	private static LruCache<String, Bitmap> lruCache;

	public static final int NUMBER_CACHED_SCREENS = 7;
	
	/**
	 * Starts threads to read, load and modify thumbnails
	 * @param activity
	 */
	public ThumbnailManager(Activity activity){
		lruCache = getLruCacheInstance(activity);
		fileCache = new ThumbnailCache(activity);
		renderThread = new RenderThread(activity);
		cacheThread = new CachedThread(activity);
		renderThread.start();
		cacheThread.start();
	}
	
	/**
	 * Load a cached thumbnail or render a new one
	 * @param fileItem
	 * @param pos
	 * @param view
	 * @param listener
	 */
	public void loadThumbnail(final FileItem fileItem, final int pos, View view, ThumbnailListener listener){
		//Check if we already have a cached bitmap.
		final Bitmap bitmap = lruCache.get(fileItem.getPath()); 
		// The hit is posted to the view so the listener runs on the UI thread, as on the two
		// worker paths.
		if (bitmap != null){
			//we have a bitmap. Call the listener with it and return
			if (listener != null){
				final ThumbnailListener l = listener;
				view.post(new Runnable(){
					public void run(){
						l.onThumbnailComplete(fileItem, pos, bitmap);
					}
				});
			}
		}
		else if (fileCache.contains(fileItem)){
			//We have a file for the fileitem. Cache thread will access it, update LruCache, and call listener
			cacheThread.get(fileItem, pos, listener);
		}
		else{
			//We need to render the thumbnail.
			renderThread.get(fileItem, pos, listener);
		}
	}
	
	/**
	 * Get a thumbnail from cache
	 * @param fileItem
	 * @return
	 */
	public Bitmap getThumbnail(FileItem fileItem){
		final Bitmap bitmap = lruCache.get(fileItem.getPath());
		return bitmap;
	}
	
	public void verifyThumbnail(FileItem fileItem){
		//if we don't have it, remove it from our cache
		if (!(fileCache.contains(fileItem))){
			// This drops the memory entry when its disk file is gone, for example after the source
			// file changed.
			lruCache.remove(fileItem.getPath());
		}
	}
	
	/**
	 * DeleteThumbnail from cache
	 * @param fileItem
	 */
	public void deleteThumbnail(FileItem fileItem){
		fileCache.remove(fileItem); //remove cached bitmap from cache
	}
	
	/**
	 * Verify thumbnail cache
	 * @param fileItem
	 * @return
	 */
	public boolean inCache(FileItem fileItem){
		//check if our cache has the required item
		return fileCache.contains(fileItem);
	}
	
	/**
	 * Available space on the thumbnail cache
	 * @return
	 */
	public int cacheAvailable(){
		//Return space available to store thumbnails in cache
		return fileCache.availableSpace();
	}
	
	/**
	 * Stop all threads
	 */
	public void stop(){
		//stop the threads owned by this manager
		renderThread.stop();
		cacheThread.stop();
	}
	
	/**
	 * Cancel all render requests
	 */
	public void cancelAll(){
		// Only the render thread accepts a cancel for one position.
		renderThread.cancelAll();
		cacheThread.cancelAll();
	}
	
	/**
	 * Cancel thumbnail render request
	 * @param pos
	 * @param error
	 */
	public void cancel(int pos, boolean error){
		//cancel a thumbnail render request
		renderThread.cancel(pos, error);
	}
	
	/**
	 * Get instance of lruCache
	 * @param activity
	 * @return lruCache
	 */
	private synchronized LruCache<String, Bitmap> getLruCacheInstance(Activity activity){
		// The cache is static, so only the first activity's display sets its size.
		if (lruCache == null){ //Create the lrucache size only if already not created
			
			int thumbSize = Utils.getThumbSize(activity);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// LruCache counts entries here, not bytes, so this is how many thumbnails fit on 7
			// screens. With a 800x1280 display and thumbSize 128, that is (1280/128)*7*(800/128) =
			// 10*7*6 = 420.
			final int maxMemory = ((displayMetrics.heightPixels/thumbSize)*NUMBER_CACHED_SCREENS)*(displayMetrics.widthPixels/thumbSize);
					
			lruCache = new LruCache<String, Bitmap>(maxMemory);
		}
		return lruCache; 
	}
	
	/**
	 * Basic loading thread. Process ThumbnailRequests coming in
	 */
	abstract class ThumbnailThread implements Runnable {
		protected static final int STATE_IDLE = 0;
		protected static final int STATE_STOPPED = 1;
		protected int state;
		protected LinkedList<ThumbnailRequest> requests;
		protected ThumbnailRequest curRequest;
		protected Thread thread;
		protected Activity activity;
		
		ThumbnailThread(Activity activity){
			requests = new LinkedList<ThumbnailRequest>();
			this.activity = activity;
			state = STATE_IDLE;
		}
		
		void start(){
			// Start Thread
			thread = new Thread(this);
			// Low priority keeps thumbnail work behind the UI thread.
			thread.setPriority(Thread.MIN_PRIORITY); //Low priority thread
			thread.start();
		}
			
		void get(FileItem fi, int pos, ThumbnailListener listener){
			//Add Request to the list
			synchronized(this){
				requests.add(new ThumbnailRequest(fi, pos, listener));
				notify();
			}
		}
		
		
		void stop(){
			if (thread != null){
				// Setting the state first ends the run loop. join waits for the current process()
				// call to finish before stopProcess runs.
				state = STATE_STOPPED; //Thread is stopped
				synchronized(this){
					notify(); //Notify the thread that it should stop 
				}
				try{
					thread.join();
				}
				catch(InterruptedException ex){
				}
				thread = null;
				stopProcess();
			}
		}
		
		void cancelAll(){
			boolean notifyNeeded = false;
			synchronized(this){
				if (curRequest != null){
					//cancel the current request
					notifyNeeded = true;
					curRequest.setStatus(ThumbnailRequest.CANCELLED);
					// This asks the renderer to abort the page it is loading.
					cancelProcess();
				}
				
				if (!requests.isEmpty()){
					//Clear the existing requests
					notifyNeeded = true;
					requests.clear();
				}
				if (notifyNeeded){
					notify();
				}
			}
		}
		
		void cancel(int pos, boolean error){
			boolean notifyNeeded = false;
			synchronized(this){
				//In here we check if this is the pos that needs to be cancelled
				if ((curRequest != null) && (curRequest.pos == pos)){
					//cancel this request
					notifyNeeded = true;
					// A single cancel marks ERROR, not CANCELLED, so the render thread stores a
					// failure marker for this file.
					curRequest.setStatus(ThumbnailRequest.ERROR);
				}
				else if (!requests.isEmpty()){
					//remove the pos from the list
					for(ThumbnailRequest req: requests){
						if (req.pos == pos){
							notifyNeeded = true;
							req.setStatus(ThumbnailRequest.ERROR);
							// The loop breaks right after the remove, so the iterator is never
							// used after the list changes.
							requests.remove(req);
							break;
						}
					}
				}
				if (notifyNeeded){
					cancelProcess();
					notify();
				}
			}
		}
		
		public void run(){
			// process thumbnail request list
			while(true){
				try{
					synchronized(this){
						// The wait sits in a loop so that a wakeup with nothing queued goes back
						// to waiting. stop() sets STATE_STOPPED before it notifies.
						while((state != STATE_STOPPED) && requests.isEmpty()){
							wait();
						}
					}
					if ((state != STATE_STOPPED) && !requests.isEmpty()){
						process();
					}
				}
				catch(InterruptedException ex){
					if (state == STATE_STOPPED){
						break;
					}
				}
				finally{
					if (state == STATE_STOPPED){
						break;
					}
				}
			} //while 	
		}
		
		protected void cancelProcess(){
			
		}
		
		protected void stopProcess(){
			
		}
		
		protected abstract void process();
	}
	
	/**
	 * Class for accessing a file from the file cache and storing it in the LRUCACHE
	 */
	class CachedThread extends ThumbnailThread {
		
		CachedThread(Activity activity) {
			super(activity);
		}

		@Override
		protected void process() {
			try{
				synchronized(this){
					curRequest = requests.removeFirst();
				}
			}
			catch(Exception ex){
				//list was emptied; curRequest stays null
			}
			
			if ((curRequest != null) && curRequest.isValid()){
				final ThumbnailRequest request = curRequest;
				
				final Bitmap bitmap = fileCache.get(curRequest.fileItem); //We load the file from secondary storage
				if (bitmap != null){
					//Add it to LRU Cache
					String path = curRequest.fileItem.getPath();
					synchronized(lruCache){
						// Both worker threads put into the shared cache. An entry that is already
						// there is kept.
						if (lruCache.get(path) == null){
							lruCache.put(path, bitmap);
						}
					}
				}
				
				// The listener is called even when the bitmap is null.
				if ((curRequest.listener != null) && !(curRequest.isCanceled())){
					activity.runOnUiThread(new Runnable(){
						public void run(){
							request.listener.onThumbnailComplete(request.fileItem, request.pos, bitmap);
						}
					});
				}
			}
			curRequest = null;
		}
	}
	
	
	/**
	 * Process a thumbnail request by loading the PDF and generating a thumbnail to store in cache
	 */
	class RenderThread extends ThumbnailThread implements PDFObserver {
		private CpdfRender pdfRender;
		private boolean loading;
		private RenderWatcher watcher;
		private int thumbSize;
		private static final int USER_DPI = 300;
		
		RenderThread(Activity activity) {
			super(activity);
			thumbSize = Utils.getThumbSize(activity);
		}
		
		protected void cancelProcess(){
			if (pdfRender != null){
				pdfRender.setLoadPageCancelled(0);
			}
		}
		
		@Override
		protected void stopProcess(){
			pdfRender = null;
		}

		@Override
		protected void process() {
			//create the renderer, load the file, render the page, and save the image
			try{
				synchronized(this){
					curRequest = requests.removeFirst();
				}
			}
			catch(Exception ex){
				//list was emptied; curRequest stays null
			}
			
			if ((curRequest != null) && curRequest.isValid()){
				final ThumbnailRequest request = curRequest;
				watcher = new RenderWatcher();
				// A thumbnail already on disk skips rendering.
				Bitmap temp = fileCache.get(curRequest.fileItem); 
				if (temp == null){
					try{
						//lock it until notify()
						synchronized(this){
							if (curRequest.isValid()){
								loading = true;
								// The watcher starts before loadFile so that a file that stalls
								// while loading still times out.
								watcher.start(this);
								//Create a render object
								pdfRender = new CpdfRender(0,0,0,0,false, new ColorMode());
								pdfRender.loadFile(curRequest.fileItem.getFile().getPath(), null, this);
								pdfRender.loadPdfPage(1, USER_DPI, USER_DPI, USER_DPI, USER_DPI, thumbSize, thumbSize, false, false);
								while(loading && curRequest.isValid()){
									wait();
								}
								// Each request gets its own watcher, so its timer is stopped here
								// once loading ends.
								watcher.cancel();
							}
						}
						
						if (curRequest.isValid()){
							
							//Page loaded.. get the pages dimensions
							XYDimension dims = pdfRender.getPageDimensions(1, USER_DPI, USER_DPI);
							// Integer math gives a zoom that fits the page into a thumbSize
							// square, never below 1. With thumbSize 128 and a 2550x3300 page, the
							// zoom is min(38400/2550, 38400/3300) = min(15, 11) = 11, so the
							// bitmap is 93x121.
							int zoom = Math.max(1, Math.min((thumbSize*USER_DPI)/dims.width, (thumbSize*USER_DPI)/dims.height));
							int width = (dims.width*zoom)/USER_DPI;
							int height = (dims.height*zoom)/USER_DPI;
							temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(temp);
							Paint paint = new Paint();
							paint.setAntiAlias(true);
							paint.setFilterBitmap(true);
							ColorMode colorMode =  pdfRender.getColorMode();
							canvas.drawColor(colorMode.backColor);
							RenderComps renderComps = new RenderComps(canvas, paint, temp);
							renderComps.setParms(zoom, USER_DPI, 0,0, new XYRect(0,0,10000,10000), colorMode);
							//Render Page
							Vector<RenderObj> objVec = pdfRender.getObjs(1);
							//loop through the objects for this page, and render them
							if (curRequest.isValid()){
								if (objVec != null){
									for (RenderObj ro : objVec){
										ro.render(renderComps);
									}
								}
								//draw annotations
								Vector<RenderObj>annotVec = pdfRender.getAnnotList().getRenderObjs(1);
								for (RenderObj ro: annotVec){
									ro.render(renderComps);
								}

							}
						}
					}
					catch (Throwable ex){
						//Something went wrong while rendering
						curRequest.setStatus(ThumbnailRequest.ERROR);
						watcher.cancel();
					}
					finally {
						// Any error or cancel after the bitmap was made drops the partial image.
						if (!curRequest.isValid()){
							if (temp != null){
								temp.recycle();
								temp = null;
								
							}
						}

						if (pdfRender != null){
							pdfRender.close();
							pdfRender = null;
						}
						
					}
				}  //if temp == null
					
				// An error leaves temp null at this point, so a zero-length marker file is written
				// and later read back as the generic icon. A cancelled request stores nothing and
				// calls no listener.
				if (!curRequest.isCanceled()){
					//Load it into bitmap cache
					fileCache.put(curRequest.fileItem, temp);
					//Now, put it in our LRUCache
					final Bitmap bitmap = temp;
					if (bitmap != null){
						String path = curRequest.fileItem.getPath();
						synchronized(lruCache){
							if (lruCache.get(path) == null){
								lruCache.put(path, bitmap);
							}
						}
					}
					
					if (curRequest.listener != null){
						activity.runOnUiThread(new Runnable(){
							public void run(){
								request.listener.onThumbnailComplete(request.fileItem, request.pos, bitmap);
							}
						});
						
					}
					
				}
			}
			curRequest = null;
		}
		
		
		/**
		 * Each callback from the loader counts as progress for the idle timeout. Returning true
		 * asks the loader to stop.
		 */
		public boolean pdfCancelled() {
			watcher.updateCurTime();
			return (curRequest.hasError() || curRequest.isCanceled());
		}

		public void pdfUpdate(int event, int percent) {
			watcher.updateCurTime();
			if (
				(event == 1) ||
				(event == 4) ||
				(event == 15) ||
				(event == 5) ||
				(event == 14)
				){
					//Done loading..
					synchronized (this) {		
						// Event 15 ends loading normally. Events 1, 4, 5 and 14 end it with ERROR,
						// so the render step is skipped.
						if (event != 15) {
							curRequest.setStatus(ThumbnailRequest.ERROR);
						}
						loading = false;
						notify();
					}
			}
		}
	}
	
	
	private class ThumbnailRequest {
		static final int CANCELLED = 1;
		static final int ERROR = 2;
		static final int PROCESSING = 0;
		int status;
		ThumbnailListener listener;
		FileItem fileItem;
		int pos;
		ThumbnailRequest(FileItem fileItem, int pos, ThumbnailListener listener){
			this.listener = listener;
			this.fileItem = fileItem;
			this.pos = pos;
			status = PROCESSING;
		}
		
		void setStatus(int s){
			// Status is a set of bit flags, so CANCELLED and ERROR can both be set: 0, then ERROR
			// gives 2, then CANCELLED gives 3. A request stays valid only while no flag is set.
			status |= s; //BITWISE OR with status
		}
		
		boolean isValid(){
			return (status == PROCESSING);
		}
		
		boolean hasError(){
			return ((status & ERROR) != 0);
		}
		
		boolean isCanceled(){
			return ((status & CANCELLED) != 0);
		}	
	}
	
	//Create a timer that runs every second and checks if it's been 15 seconds without a pdf update or 30 seconds in total. If so, it cancels the current request
	/**
	 * RenderWatcher checks if renderThread has been running too long
	 */
	public class RenderWatcher extends Timer{
		long startTime; //time that the watcher was started
		long curTime;  //last time that a pdf update was received
		private static final int TIME_INTERVAL = 1000;
		private static final int MAX_TOTAL_TIME = 30000;
		private static final int PAGE_UPDATE_TIME = 15000;
		RenderThread taskToWatch;
		WatcherTask watcherTask;
		
		RenderWatcher(){
			
		}
		
		/**
		 * Start the watcher
		 * @param taskToWatch
		 */
		void start(RenderThread taskToWatch){
			this.taskToWatch = taskToWatch;
			startTime = System.currentTimeMillis();
			curTime = startTime;
			watcherTask = new WatcherTask(this);
			schedule(watcherTask, 1000, 1000);
			
		}
		
		/**
		 * updates the curTime with System.currentTimeMillis()
		 */
		void updateCurTime(){
			curTime = (System.currentTimeMillis());
		}
		
		/**
		 * Cancels the watched request if it has timed out
		 */
		void checkTimeout(){
			long time = System.currentTimeMillis();
			// A request is cancelled with an error after 30 s in total, or after 15 s without a
			// loader callback.
			if ((time - startTime) > MAX_TOTAL_TIME){
				//It's been too long since thumbnail process started
				taskToWatch.cancel(taskToWatch.curRequest.pos, true);
			}
			else if ((time - curTime) > PAGE_UPDATE_TIME){
				//It's been too long since we received a pdf update
				taskToWatch.cancel(taskToWatch.curRequest.pos, true);
			}
		}
	}
	
	/**
	 * Task to be run by watcher to check timeout
	 */
	public class WatcherTask extends TimerTask{
		RenderWatcher watcher;
		
		WatcherTask(RenderWatcher watcher){
			this.watcher = watcher;
		}
		
		@Override
		public void run() {
			//Check if we need to cancel
			try{
				// Exceptions are swallowed, for example when curRequest is already null. An
				// exception thrown from a TimerTask would end the Timer's thread.
				watcher.checkTimeout();
			}
			catch(Exception ex){
			}	
		}	
	}

	
	/**
	 * Class that loads thumbnails, from and to internal cache
	 */
	private class ThumbnailCache {
		private String cachePath;
		private int cacheSize;
		private final int maxCacheSize;
		private Bitmap bmpPDF;
		
		ThumbnailCache(Context context){
			//intialize cache stuff
			cachePath = getCachePath(context);
			File f = new File(cachePath);
			f.mkdirs();
			cacheSize = getCacheSize();
			maxCacheSize = getMaxCacheSize();
			bmpPDF = BitmapFactory.decodeResource(context.getResources(), R.drawable.cer_ic_list_pdf);
		}
		
		boolean contains(FileItem fi){
			boolean result = false;
			File file = new File(getFileName(fi));
			result = file.exists();
			return result;
		}
		
		int availableSpace(){
			return (maxCacheSize - cacheSize);
		}
		
		Bitmap get(FileItem fi){
			Bitmap bitmap = null;
			//Load the cached thumbnail
			File file = new File(getFileName(fi));
			if (file.exists()){
				// A zero-length file marks a failed render and maps to the generic PDF icon.
				if (file.length() == 0){
					//a zero length file marks a thumbnail that could not be rendered
					bitmap = bmpPDF;
				}else{
					try{
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
					catch(Exception ex){
						
					}catch(OutOfMemoryError e){
					
					}
				}
			}
			return bitmap;
		}
		
		void put(FileItem fi, Bitmap bitmap){
			//Store a file for every pdf files
			File file = new File(getFileName(fi));
			if (bitmap == null){
				//thumbnail could not be rendered.. save zero length file
				try{
					file.createNewFile();
				}
				catch(Exception ex){
					//do nothing
				}
			}else{
				boolean success = false;
				FileOutputStream fos = null;
				try{
					fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
					fos.flush();
					success = true;
				}
				catch(Exception ex){
					//writing error
					
				}finally{
					try{
						// sync makes sure the data is on storage before the length is read below.
						// Errors here are ignored, including when the stream never opened.
						fos.getFD().sync();
						fos.close();
					}
					catch(Exception ex){
						//do nothing
					}
					
				}
				if (success){
					//wrote the file, now update our cache size
					cacheSize += file.length();
					if (cacheSize > maxCacheSize){
						//we need to reduce the size of the cache
						purge();
					}
				}
			}
		}
		
		void remove(FileItem fi){
			// Removing a directory removes the thumbnails of its direct and nested entries.
			if (fi.isDirectory()){
				//we need to remove all of the thumbnails for this directory
				File dir = fi.getFile();
				File[] children = dir.listFiles();
				if (children != null)
					for(int i = 0; i < children.length; i++){
						FileItem item = new FileItem(children[i]);
						remove(item); //recurse
					}
			}
			else{
				File file = new File(getFileName(fi));
				if (file.exists()){
					cacheSize -= file.length();
					file.delete();
				}
			}
		}
		
		private int getCacheSize(){
			File f = new File(cachePath);
			File files[] = f.listFiles();
			int size = 0;
			for (File file : files)
				size += file.length();
			return size;
		}
		
		private void purge(){
			//Purge oldest files until below 80% of max cache size.
			int minCacheSize = ((maxCacheSize*8)/10);
			
			File f = new File(cachePath);
			File files[] = f.listFiles();
			List<File> sortedFiles = sortByDate(Arrays.asList(files));
			// Files are taken oldest first, by lastModified.
			for (File file : sortedFiles){
				long s = file.length();
				// Zero-length failure markers add nothing to cacheSize, so they survive a purge.
				if (s > 0){
					cacheSize -= s;
					file.delete();
				}
				if (cacheSize < minCacheSize){
					break;
				}
			}
		}
		
		private int getMaxCacheSize(){
			//use 1% of the total size of the system partition
			StatFs f = new StatFs(Environment.getRootDirectory().getAbsolutePath());
			// The value is in bytes. With 1,000,000 blocks of 4096 bytes it is 40,960,000.
			final long mbAvailable = ((long)f.getBlockCount() * f.getBlockSize())/100;
			return (int) mbAvailable;
		}
		
		private String getCachePath(Context context){
			StringBuffer sb = new StringBuffer();
			sb.append(context.getFilesDir().getAbsolutePath());
			sb.append("/cache");
			return sb.toString();
		}
		
		private String getFileName(FileItem fi){
			StringBuffer sb = new StringBuffer();
			sb.append(cachePath);
			sb.append(File.separator);
			// The name is a hash of the path plus the file's modification time. A changed file
			// therefore gets a new name and misses the cache, and the old file stays until purge
			// or remove.
			sb.append(Long.toHexString(fi.getPath().hashCode()));
			//Add modified time
			File f = fi.getFile();
			if (f.exists()){
				sb.append(Long.toHexString(fi.getFile().lastModified()));
			}
			sb.append(".jpg");
			return sb.toString();
		}
		
		private List<File> sortByDate(List<File> files){
			Collections.sort(files, new Comparator<File>(){
				public int compare(File object1, File object2){
					long diff = object1.lastModified() - object2.lastModified();
					if (diff < 0)
						return -1;
					else if (diff > 0)
						return 1;
					return 0;
				}
			});
			return files;
		}
	}
	
	public interface ThumbnailListener {
		void onThumbnailComplete(FileItem file, int pos, Bitmap bitmap);
	}
}
