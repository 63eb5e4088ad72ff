/*
 * Searches the document text page by page for a typed keyword and lists each hit with a snippet of
 * its sentence. Edits are debounced through the Handler: handleTextChanged cancels any running
 * search, clears the results and posts MSG_SEARCH_CHANGED, and handleMessage starts a background
 * thread once the keyword has at least three characters. The thread runs search on each page from
 * searchPageNum to totalPages and hands each page's hits to the UI thread, which appends them and
 * advances searchPageNum, so reopening the popup resumes a stopped search. searchGeneration stamps
 * each run so that hits posted by a cancelled thread are dropped, and tapping a row moves the
 * render view to that hit.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevex.reader.blocker.Location;

import java.text.BreakIterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchPopup extends ActionBarPopup
implements Handler.Callback {
	/**
	 * One match: the page it was found on, its 0-based ordinal among that page's matches, the
	 * snippet shown in the list, and the offset where the keyword starts inside that snippet.
	 */
	public class SearchResult {
		private String keyword;
		private int pageNum, index, offset;
		private String text;
		
		private SearchResult(String keyword, int pageNum, int index, String text, int offset) {
			this.keyword = keyword;
			this.pageNum = pageNum;
			this.index = index;
			this.text = text;
			this.offset = offset;
		}
		public String getKeyword() 	{ return keyword; }
		public int 	  getPageNum() 	{ return pageNum; }
		public int	  getIndex()  	{ return index; }
		public String getText()   	{ return text; }
		public int	  getOffset()   { return offset; }
	}
	
	private class SearchResultAdapter extends BaseAdapter {
		public SearchResultAdapter() {
			super();
		}
		@Override
		public int getCount() {
			return searchResults.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not the result; getView and the click listener read
			// searchResults directly.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResult sr = searchResults.elementAt(position);
			String title = Utils.replace(activity, R.string.cer_misc_page_num, "%1", Integer.toString(sr.getPageNum()));
			String desc = sr.getText();
			int start = sr.getOffset();
			// The highlight end is clamped to the snippet length so the spans never run past the
			// text.
			int end = Math.min(start + sr.getKeyword().length(), desc.length());
			SearchResultView srv;
			// Recycled rows are updated in place instead of building a new view.
			if (convertView == null)
				srv = new SearchResultView(activity, title, desc, start, end);
			else {
				srv = (SearchResultView)convertView;
				srv.setTitle(title);
				srv.setDesc(desc, start, end);
			}
			return srv;
		}
	}
	
	private class SearchResultView extends LinearLayout {
		private TextView titleView, descView;
		
		public SearchResultView(Context ctx, String title, String desc, int start, int end) {
			super(ctx);
			setOrientation(LinearLayout.VERTICAL);
			titleView = new TextView(ctx);
			setTitle(title);
			addView(titleView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
			descView = new TextView(ctx);
			setDesc(desc, start, end);
			addView(descView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		public void setTitle(String title) {
			titleView.setTextColor(activity.getResources().getColor(R.color.cer_list_colorful));
			titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
			titleView.setText(title);
		}
		
		public void setDesc(String desc, int start, int end) {
			// The SPANNABLE buffer type makes the cast below valid, and setting fresh text drops
			// the spans left from the row's previous binding.
			descView.setText(desc, TextView.BufferType.SPANNABLE);
			descView.setTextColor(activity.getResources().getColor(R.color.cer_text_popup));
			Spannable sp = (Spannable)descView.getText();
			sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.cer_list_highlight)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Keywords shorter than this never start a search.
	 */
	private final static int MIN_KEYWORD_LENGTH = 3;
	private final static int MSG_SEARCH_CHANGED = 1;

	private EditText searchEdit;
	private ListView listView;
	private ImageButton clearBtn;
	private View footerView;
	private ProgressBar footerProgress;
	private TextView footerTitle, footerSubtitle;
	private Vector<SearchResult> searchResults;
	private SearchResultAdapter searchAdapter;
	/**
	 * Non-null only while a worker runs. updateProgress reads it to choose between the progress
	 * and completed footer. Volatile because both the worker and the UI thread write it.
	 */
	private volatile Thread searchThread;
	private Handler handler;
	private String keyword;
	/**
	 * Next page to search. It is advanced on the UI thread after each page is applied and reset to
	 * 1 by clearSearchResults.
	 */
	private int searchPageNum;
	/**
	 * Bumped by every stopSearching call. Each worker captures it at start, and its posted results
	 * are ignored once it differs.
	 */
	private int searchGeneration;
	/**
	 * Tells the worker loop to stop. It is set only for the length of stopSearching's join.
	 */
	private volatile boolean cancelled;
	
	public SearchPopup(Activity activity, RenderView renderView) {
		super(activity, renderView);
		keyword = "";
		searchResults = new Vector<SearchResult>();
		handler = new Handler(this);
		LayoutInflater factory = LayoutInflater.from(activity);
		final View v = factory.inflate(R.layout.cer_search, null);
		setContentView(v);
		// Closing the popup stops the worker but keeps searchPageNum, which lets show resume the
		// search later.
		setOnDismissListener(new PopupWindow.OnDismissListener() {		
			@Override
			public void onDismiss() {
				stopSearching();
			}
		});
		
		listView = (ListView)v.findViewById(android.R.id.list);
		
		footerView = factory.inflate(R.layout.cer_list_status, null);
		footerProgress = (ProgressBar)footerView.findViewById(R.id.cer_status_progress);
	    footerTitle = (TextView)footerView.findViewById(R.id.cer_status_title);
	    footerSubtitle = (TextView)footerView.findViewById(R.id.cer_status_subtitle);
		// The footer is a status row for progress and match counts, not an item.
		listView.addFooterView(footerView, null, false /* not selectable */);
		
		searchAdapter = new SearchResultAdapter();
		listView.setAdapter(searchAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes searchResults directly.
				SearchResult sr = searchResults.elementAt(position);
				goToSearchResult(sr, activity.getResources().getColor(R.color.cer_search_highlight));
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Touching the list hides the keyboard. Returning false lets scrolling and item
				// clicks go on normally.
				if (view.equals(listView))
					showVirtualKeyboard(false);
				return false;
			}
		});
		listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (view.equals(listView) && hasFocus)
					showVirtualKeyboard(false);
			}
		});
		listView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean ret = true;
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_SEARCH) 
					dismiss();
				else
					ret = false;
				return ret;
			}
		});

		searchEdit = (EditText)v.findViewById(R.id.cer_edit_search);
		searchEdit.addTextChangedListener(new TextWatcher() {		
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing counts as a user change, so the search starts only after a 1000 ms pause.
				handleTextChanged(true);
			}
		});
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean ret = true;
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_SEARCH)
					dismiss();
				else
					ret = false;
				return ret;
			}
		});
		
		clearBtn = (ImageButton)v.findViewById(R.id.cer_btn_clear);
		clearBtn.setEnabled(false);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				searchEdit.setText("");
				searchEdit.requestFocus();
				showVirtualKeyboard(true);
				// A clear passes false, so the empty keyword is applied at once.
				handleTextChanged(false);
			}
		});
	}
	
	private void clearSearchResults() {
		// Stopping first bumps the generation, so a worker's queued UI updates cannot refill the
		// list after it is emptied.
		stopSearching();
		searchResults.removeAllElements();
		searchAdapter.notifyDataSetChanged();
		searchPageNum = 1;
		updateProgress();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_SEARCH_CHANGED) {
			keyword = (String)msg.obj;			
			if (keyword.length() >= MIN_KEYWORD_LENGTH)
				startSearching();
		}
		// Every message is reported as handled, including any other what value.
		return true;
	}
	
	private void handleTextChanged(boolean fromUser) {
		String text = searchEdit.getText().toString().trim();
		// The check is made on trimmed text and ignores case, so changing "cat" to "Cat " does not
		// restart the search, which matches the case-insensitive matching in search.
		if (!text.equalsIgnoreCase(keyword)) {
			// Drops any pending keyword, so only the last edit within the delay fires: three
			// keystrokes 300 ms apart post one search 1000 ms after the last.
			handler.removeMessages(MSG_SEARCH_CHANGED);
			clearSearchResults();
			Message msg = Message.obtain();
			msg.what = MSG_SEARCH_CHANGED;
			msg.obj = text;
			handler.sendMessageDelayed(msg, (fromUser)? 1000 : 0);
			clearBtn.setEnabled((text.length() > 0)? true : false);
			// Clears any match highlight in the render view as soon as the text changes.
			if (renderView.getSearchRange() != null) {
				renderView.setSearchRange(null);
				renderView.postInvalidate();
			}
		}
	}
	
	public void show(String searchText) {
		setWidth(getIdealWidth());
		setHeight(getAvailableHeight());
		// New text starts a fresh search at once. If a stopped search still has pages left in
		// range, it resumes. With no results the edit field gets focus and the keyboard; otherwise
		// the list gets focus.
		if (searchText != null && !searchText.trim().equalsIgnoreCase(keyword)) {
			searchEdit.setText(searchText);
			handleTextChanged(false);
            listView.requestFocus();
		}
		else if (searchPageNum >= 1 && searchPageNum <= totalPages && keyword.length() >= MIN_KEYWORD_LENGTH) {
            listView.requestFocus();
        	startSearching();
		}
		else if (searchResults.size() == 0) {
			searchEdit.requestFocus();
	        showVirtualKeyboard(true);
		}
		else
			listView.requestFocus();
		showAtLocation(renderView, Gravity.RIGHT|Gravity.TOP, 0, getTopPosition());
	}
	
	private void showVirtualKeyboard(final boolean show) {
	    // Runs 100 ms later and focuses the edit field before showing the keyboard.
	    searchEdit.postDelayed(new Runnable() {
	    	public void run() {
	    		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		if (show) {
	    			searchEdit.requestFocus();
	    			imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
	    		}
	    		else
	    			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	    	}
	    }, 100);
	}
	
	private void startSearching() {
		// The generation is captured now so the UI-thread callbacks can tell whether this run has
		// since been stopped.
		final int generation = searchGeneration;
		searchThread = new Thread() {
			public void run() {	        			
				// The start page is read once, when the loop starts. The page counter itself is
				// advanced by the UI-thread callbacks, not by this loop.
				for (int pageNum = searchPageNum; pageNum <= totalPages && !cancelled; pageNum++) {
					updateProgress();
					final Vector<SearchResult> pageResults = search(keyword, pageNum);
					// A page that finishes after cancellation is discarded without being posted.
					if (!cancelled)
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (generation != searchGeneration)
									return;
								if (pageResults.size() > 0) {
									searchResults.addAll(pageResults);
									searchAdapter.notifyDataSetChanged();
								}
								// Advanced for every page, with or without hits, so it records how
								// far the search got, and resuming does not repeat pages already
								// applied.
								searchPageNum++;
							}
						});
				}
				// Clearing the thread before updateProgress lets the footer switch to the
				// completed state once searchPageNum passes totalPages.
				searchThread = null;
				updateProgress();
			}
		};
		searchThread.setPriority(Thread.MIN_PRIORITY);
		searchThread.start();
	}
	
	private void stopSearching() {
		// Bumped even when no thread runs, which invalidates callbacks still queued on the UI
		// thread.
		searchGeneration++;
		Thread thread = searchThread;
		if (thread != null) {
			// Sets cancelled, interrupts and joins, so the caller (the UI thread in every shown
			// use) waits until the worker finishes its current page. The finally block resets
			// cancelled for the next run.
			cancelled = true;
			thread.interrupt();
			try {
				thread.join();
			}
			catch (InterruptedException e) {}
			finally {
				cancelled = false;
				searchThread = null;
			}
		}
	}
	
	private void updateProgress() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A search that was stopped partway matches neither state, which blanks the footer
				// text.
				boolean searching = (searchThread != null)? true : false;
				boolean searched = (searchThread == null && searchPageNum > totalPages)? true : false;
				String progressTitle, progressSubtitle;
				int progVis;
				if (searching) {
					progVis = View.VISIBLE;
					progressTitle = Utils.replace(activity, R.string.cer_misc_searching, 
							"%1", Integer.toString(searchPageNum));
					// "%1" is the page being searched and "%2" the total, for example 4 and 20.
					progressTitle = Utils.replace(progressTitle, "%2", Integer.toString(totalPages));
				}
				else {
					progVis = View.GONE;
					if (searched)
						progressTitle = activity.getResources().getString(R.string.cer_misc_search_completed);
					else
						progressTitle = "";
				}
				if (!searching && !searched)
					progressSubtitle = "";
				else {
					int numResults = searchResults.size();
					// The zero and one cases use their own strings, and larger counts fill "%1".
					if (numResults == 0)
						progressSubtitle = activity.getResources().getString(R.string.cer_misc_no_matches);
					else if (numResults == 1)
						progressSubtitle = activity.getResources().getString(R.string.cer_misc_one_match);
					else
						progressSubtitle = Utils.replace(activity, R.string.cer_misc_matches_found, 
							"%1", Integer.toString(numResults));
				}
				footerTitle.setText(progressTitle);
				footerSubtitle.setText(progressSubtitle);
				footerProgress.setVisibility(progVis);
			}
		});
	}
	
	private void goToSearchResult(SearchResult sr, int searchColor) {
		renderView.setSearchColor(searchColor);
		// The location is "index:keyword", so the third match of "tree" on a page is "2:tree".
		String findLocation = Integer.toString(sr.getIndex()) + ":" + sr.getKeyword();
		renderView.gotoLocation(sr.getPageNum(), Location.TYPE_TEXT_SEARCH, findLocation, Location.OPT_NONE, false);
	}
	
	private Vector<SearchResult> search(String keyword, int pageNum) {
		String pageText;
		BreakIterator sbi;
		Matcher m;
		Vector<SearchResult> sr = new Vector<SearchResult>();
	
		if (keyword != null) {
			pageText = pdfRender.loadPageText(pageNum);
			if (pageText != null) {
				sbi = BreakIterator.getSentenceInstance();
				sbi.setText(pageText);
				// LITERAL makes regex characters in the keyword match themselves, and
				// CASE_INSENSITIVE matches the comparison done in handleTextChanged.
				Pattern p = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE|Pattern.LITERAL);
				m = p.matcher(pageText);
	
				// The ordinal restarts at 0 on each page.
				int index = 0;
				while (m.find()) {
					// Narrow longer matches by one character on each side before looking up sentence bounds
					int start = (keyword.length() >= MIN_KEYWORD_LENGTH)? m.start() + 1 : m.start();
					int end = (keyword.length() >= MIN_KEYWORD_LENGTH)? m.end() - 1 : m.end();
					
					// preceding and following return DONE (-1) at the text edges, which here falls
					// back to the start or end of the page text.
					int sentenceStart = sbi.preceding(start);
					if (sentenceStart == -1) sentenceStart = 0;
					int sentenceEnd = sbi.following(end);
					if (sentenceEnd == -1) sentenceEnd = pageText.length();
					// The match start is turned into an offset inside the sentence; later steps
					// shift it to follow every cut.
					int textIndex = m.start() - sentenceStart;
					
					boolean truncStart = false, truncEnd = false;
					int maxNumWords = 10;
					String shortened = pageText.substring(sentenceStart, sentenceEnd);
					BreakIterator bi = BreakIterator.getWordInstance();
					bi.setText(shortened);
					// The walk goes back over word-iterator boundaries, and spaces and punctuation
					// form their own segments, so ten boundaries cover about five words. On the
					// tenth, the snippet is cut there and textIndex is moved by the cut amount.
					int offset = 0, prev = bi.preceding(textIndex);
					while (prev != BreakIterator.DONE) {
						offset++;
						if (offset == maxNumWords) {
							shortened = shortened.substring(prev);
							textIndex -= prev;
							truncStart = true;
							break;
						}
						prev = bi.previous();
					}
	
					// A new iterator is needed because the snippet text may have just changed.
					bi = BreakIterator.getWordInstance();
					bi.setText(shortened);
					offset = 0;
					// Counting starts from the match start, so the keyword's own boundaries count
					// toward the ten kept after it.
					int next = bi.following(textIndex);
					while (next != BreakIterator.DONE) {
						offset++;
						if (offset == maxNumWords) {
							shortened = shortened.substring(0, next);
							truncEnd = true;
							break;
						}
						next = bi.next();
					}
	
					// Trim whitespaces from beginning or end of text
					String trimmed = shortened.trim();
					int trimmedLength = trimmed.length();
					// If only trailing whitespace was removed, the first characters still match
					// and the loop does nothing. Leading whitespace moves textIndex left by one
					// for each character removed.
					if (trimmedLength < shortened.length()) {
						char ch = trimmed.charAt(0);
						for (offset = 0; ch != shortened.charAt(offset); offset++)
							textIndex--;
					}
					shortened = trimmed;
	
					// The leading "..." shifts the keyword offset right by its three characters.
					if (truncStart) {
						shortened = "..." + shortened;
						textIndex += 3;
					}
					if (truncEnd)
						shortened += "...";
	
					// textIndex becomes the result's offset, which the adapter uses as the
					// highlight start.
					sr.add(new SearchResult(keyword, pageNum, index++, shortened, textIndex));
				}
			}
		}
		return sr;
	}
	
}
