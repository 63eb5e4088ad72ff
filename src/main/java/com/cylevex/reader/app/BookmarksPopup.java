/*
 * Shows a popup with a two-branch tree flattened into one list: personal bookmarks from the render
 * state and the document outline from pdfRender. Expanding a row inserts its children directly
 * after it at level+1. Collapsing removes the rows that follow it at a deeper level, so a row's
 * subtree is always the contiguous run after it. Tapping a leaf navigates either to a stored page
 * or through the outline item's link action. show rebuilds the personal branch so that bookmarks
 * added while the popup was hidden appear.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevex.reader.blocker.Location;
import com.cylevex.reader.pdf.LinkAction;
import com.cylevex.reader.pdf.LinkGoTo;
import com.cylevex.reader.pdf.LinkURI;
import com.cylevex.reader.pdf.LinkUnknown;
import com.cylevex.reader.pdf.OutlineItem;
import com.cylevex.reader.render.XYPoint;

import java.util.Enumeration;
import java.util.Vector;

public class BookmarksPopup extends ActionBarPopup {
	
	public class BookmarksAdapter extends ArrayAdapter<BookmarkItem> {
		private Context ctx;
		
	    public BookmarksAdapter(Context context) { 
	    	super(context, R.layout.cer_bookmark_row);
	        ctx = context;
	    } 
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view;
	    	
	    	if (convertView == null) {
	    		LayoutInflater li = LayoutInflater.from(ctx);
	    		view = li.inflate(R.layout.cer_bookmark_row, null);
	    	}
	    	else
	    		view = convertView;
	    		
			final BookmarkItem bi = getItem(position);
			
			ImageView icon = (ImageView)view.findViewById(R.id.cer_icon);
			// An expanded row shows the collapse icon. Collapsed top-level headers always show the
			// expand icon, personal bookmark rows hide it, and outline rows show it only when they
			// have children. INVISIBLE keeps the space, so text stays aligned.
			if (bi.expanded) {
				icon.setImageResource(R.drawable.cer_ic_list_collapse);
				icon.setVisibility(View.VISIBLE);
			}
			else {
				icon.setImageResource(R.drawable.cer_ic_list_expand);
				if (bi.outline != null)
					icon.setVisibility(View.VISIBLE);
				else {
					if (bi.name != null) {
						icon.setVisibility(bi.level == 0 ? View.VISIBLE : View.INVISIBLE);
					}
					else
						icon.setVisibility(bi.oi.hasKids() ? View.VISIBLE : View.INVISIBLE);
				}
			}
			// Indentation comes from the icon's left padding, scaled by tree depth.
			icon.setPadding(bi.level * indent, 0, 0, 0);
			icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!bi.expanded) {
						if (bi.name != null)
							expand(bi);
						else
							if (bi.oi.hasKids())
								expand(bi);						
					}
					else
						if (bi.expanded)
							collapse(bi);
				}
			});
			
			TextView tv = (TextView)view.findViewById(R.id.cer_name);
			tv.setTypeface(null, Typeface.NORMAL);
			if (bi.name != null) {
				tv.setText(bi.name);
				// Rows below the top with a name but page 0 are the "no bookmarks" placeholders,
				// shown in italics.
				if ((bi.level > 0) && (bi.pageNum == 0))
					tv.setTypeface(null, Typeface.ITALIC);				
			}
			else
				if (bi.oi != null)
					tv.setText(bi.oi.getTitle());
			
	        return view;
	    }
	}

	private ListView listView;
	private int indent;
	
	public BookmarksPopup(Activity activity, RenderView renderView) {
		super(activity, renderView);
		
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.cer_bookmarks, null);
		setContentView(view);
		
		listView = (ListView)view.findViewById(android.R.id.list);
		
		BookmarksAdapter ba = new BookmarksAdapter(activity);
		listView.setAdapter(ba);

		expand(null);		

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookmarksAdapter ba = (BookmarksAdapter)listView.getAdapter();
				BookmarkItem bi = ba.getItem(position);
				// Position 0 is always the personal header, and rows with an outline vector are
				// the document header; both toggle.
				if ((position == 0) || (bi.outline != null)) {
					if (bi.expanded)
						collapse(bi);
					else
						expand(bi);
				}
				else {
					// A row that cannot navigate is a placeholder. At position 1 it can only be
					// the empty personal branch's placeholder, because a collapsed personal header
					// puts the document header there.
					if ((bi.oi != null) || (bi.pageNum != 0))
						goTo(bi);
					else
						if (position == 1)
							Utils.showAlertDlg(ba.getContext(), R.string.cer_misc_how_to_add_personal_bookmarks, false);
						else
							Utils.showAlertDlg(ba.getContext(), R.string.cer_misc_no_document_bookmarks, false);
				}				
			}
		});
		
		indent = Utils.calcScaledPixelSize(activity, 16);
	}
	
	/**
	 * There are three kinds of row: a header (name and outline), an outline entry (oi), and a
	 * named page row (name and pageNum), which includes placeholders with page 0.
	 */
	private class BookmarkItem {
		public String name;
		public int pageNum;
		public boolean expanded;
		public int level;
		Vector<OutlineItem> outline;
		public OutlineItem oi;

		public BookmarkItem(String name, Vector<OutlineItem> outline, int level) {
			this.name = name;
			this.outline = outline;
			this.level = level;
		}
		
		public BookmarkItem(OutlineItem oi, int level) {
			this.oi = oi;
			this.level = level;
		}
		
		public BookmarkItem(String name, int pageNum, int level) {
			this.name = name;
			this.pageNum = pageNum;
			this.level = level;
		}
	}
	
	private void collapse(BookmarkItem bi) {
		BookmarksAdapter ba = (BookmarksAdapter)listView.getAdapter();
		
		// i is not advanced, because each removal shifts the next row into position i. The loop
		// stops at the first row that is not deeper than bi.
		int i = ba.getPosition(bi) + 1;
		while (i < ba.getCount()) {
			BookmarkItem bi2 = ba.getItem(i);
			if (bi2.level > bi.level)
				ba.remove(bi2);
			else 
				break;
		}
		bi.expanded = false;
	}
	
	private void expand(BookmarkItem bi) {
		BookmarksAdapter ba = (BookmarksAdapter)listView.getAdapter();
		RenderState rs = renderView.getRenderState();
		// Builds the two top-level headers. A null outline becomes an empty vector, so the
		// document header still expands to a placeholder.
		if (bi == null) {
			BookmarkItem personalItem = new BookmarkItem(ba.getContext().getString(R.string.cer_misc_personal_bookmarks), 0, 0);
			ba.add(personalItem);						
			Vector<OutlineItem> outline = pdfRender.getOutline();
			if (outline == null)
				outline = new Vector<OutlineItem>();
			BookmarkItem documentItem = new BookmarkItem(ba.getContext().getString(R.string.cer_misc_document_bookmarks), outline, 0);
			ba.add(documentItem);						
			
			// Each branch opens automatically only when it has content.
			if ((rs.bookmarkInfo != null) && (rs.bookmarkInfo.pageNums.size() > 0))
				expand(personalItem);
			if (outline.size() > 0)
				expand(documentItem);
		}
		else {
			int level = bi.level + 1;
			int idx = ba.getPosition(bi);
			if (bi.outline != null) {
				if (bi.outline.size() > 0) {
					Enumeration<OutlineItem> en = bi.outline.elements();
					while (en.hasMoreElements()) {
						OutlineItem oi = en.nextElement();
						BookmarkItem biNew = new BookmarkItem(oi, level);
						// idx is advanced before each insert, so children follow the parent in
						// source order.
						idx++;
						ba.insert(biNew, idx);
					}
				}
				else {
					BookmarkItem biNew = new BookmarkItem(ba.getContext().getString(R.string.cer_no_bookmarks), 0, level);
					idx++;
					ba.insert(biNew, idx);
				}
			}
			else {
				if (bi.name == null) {
					// Children are read between open and close of the outline item.
					bi.oi.open();
					Vector<OutlineItem> outline = bi.oi.getKids();
					Enumeration<OutlineItem> en = outline.elements();
					while (en.hasMoreElements()) {
						OutlineItem oi = en.nextElement();
						BookmarkItem biNew = new BookmarkItem(oi, level);
						idx++;
						ba.insert(biNew, idx);
					}
					bi.oi.close();
				}
				else {
					if ((rs.bookmarkInfo != null) && (rs.bookmarkInfo.pageNums.size() > 0)) {
						for (int i = 0; i < rs.bookmarkInfo.pageNums.size(); i++) {
							// Personal bookmarks sit at level 1, directly under the level-0
							// personal header.
							BookmarkItem biNew = new BookmarkItem(rs.bookmarkInfo.names.elementAt(i), rs.bookmarkInfo.pageNums.elementAt(i), 1);
							idx++;
							ba.insert(biNew, idx);
						}
					}
					else {
						BookmarkItem biNew = new BookmarkItem(ba.getContext().getString(R.string.cer_no_bookmarks), 0, level);
						idx++;
						ba.insert(biNew, idx);
					}
				}
			}
			bi.expanded = true;						
		}
	}

	private void goTo(BookmarkItem bi) {
		
		if (bi == null) {
			// With no row given, the list's selected position is used; if nothing is selected,
			// nothing happens.
			int pos = listView.getSelectedItemPosition();
			if (pos != AdapterView.INVALID_POSITION) {
				BookmarksAdapter ba = (BookmarksAdapter)listView.getAdapter();
				bi = ba.getItem(pos);
			}
		}
		
		if (bi != null) {
			if (bi.name != null)
				renderView.gotoPage(bi.pageNum, null, true, true);
			else {
				LinkAction action = bi.oi.getAction();
				if (action != null) {
					// Kind 4 is handled as a LinkURI, kind 1 as a LinkGoTo and kind 7 as a
					// LinkUnknown; any other kind does nothing.
					if (action.getKind() == 4) {
						String uri = ((LinkURI)action).getURI();
						uri = Utils.verifyURIScheme(uri);
						// If verifyURIScheme returns null, no URI is opened.
						if (uri != null)
							renderView.gotoURI(uri);
					}
					else {
						if (action.getKind() == 1) {
							LinkTarget target = new LinkTarget((LinkGoTo)action, pdfRender);
					    	if (target.isValid()) {
								int pageNum = target.getPageNum();
								// Only targets that are valid and have a positive page number
								// navigate.
								if (pageNum > 0)
									renderView.gotoLocation(pageNum, Location.TYPE_PDF_POINT, new XYPoint(target.getXScroll(), target.getYScroll()), Location.OPT_NONE, false);
							}
						}
						else
							if (action.getKind() == 7) {
								if (((LinkUnknown)action).getAction().equals("JavaScript"))
									Utils.showAlertDlg(activity, R.string.cer_javascript_unsupported, false);
							}
					}
				}				
			}
		}
	}
	
	public void show() {
		BookmarksAdapter ba = (BookmarksAdapter)listView.getAdapter();
		BookmarkItem bi = ba.getItem(0);
		// Collapsing and re-expanding rereads rs.bookmarkInfo, so new bookmarks are listed; a
		// collapsed personal header is left as it is.
		if (bi.expanded) {
			collapse(bi);
			expand(bi);
		}
		setWidth(getIdealWidth());
		setHeight(getAvailableHeight());
		// The popup is anchored at the top-right of the render view, at the vertical offset from
		// getTopPosition.
		showAtLocation(renderView, Gravity.TOP | Gravity.RIGHT, 0, getTopPosition());
	}
}
