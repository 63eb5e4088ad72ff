package com.cylevex.reader.app;

import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.cpdf.PdfAnnotList;
import com.cylevex.reader.cpdf.PdfWidgetAnnot;
import com.cylevex.reader.pdf.Page;
import com.cylevex.reader.render.XYRect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * An Iterator over the supported widget annotations of a page. To use it:
 * 
 * {@code WidgetTabOrder iter = new WidgetTabOrder(page, alist, widget);}
 * 
 * The iter combined with hasNext()/next() will iterate over only the
 * supported PdfWidgetAnnots sorted by the page's /Tabs property. If that
 * parameter is not in the dictionary, the original array ordering is
 * kept. The iterator is positioned just after the supplied widget.
 * 
 */

public class WidgetTabOrder implements Iterator<PdfWidgetAnnot>, Iterable<PdfWidgetAnnot> {
	/**
	 * This object is both the Iterator and its own Iterable, so it can be traversed only once, and
	 * the constructor's loop already consumes part of it.
	 */
	private Iterator<PdfWidgetAnnot> _iter;
	private List<PdfWidgetAnnot> _list;
	private Page _page;

	// Sorts by descending y so the topmost field comes first. Collections.sort is stable, so
	// fields with equal y keep their array order.
	private static final Comparator<widget_entry> TOP_DOWN = new Comparator<widget_entry>() {
		@Override
		public int compare(widget_entry x, widget_entry y) {
			XYRect a = x.widget.getUserRect();
			XYRect b = y.widget.getUserRect();
			return a.y > b.y ? -1 /* Y is reversed */
			: a.y < b.y ? 1 : 0;
		}
	};

	// Sorts by ascending x, so fields run left to right; ties keep their array order.
	private static final Comparator<widget_entry> LEFT_TO_RIGHT = new Comparator<widget_entry>() {
		@Override
		public int compare(widget_entry x, widget_entry y) {
			XYRect a = x.widget.getUserRect();
			XYRect b = y.widget.getUserRect();
			return a.x < b.x ? -1 : a.x > b.x ? 1 : 0;
		}
	};

	public WidgetTabOrder(Page page, PdfAnnotList alist, PdfWidgetAnnot wincoming) {
		_page = page;
		_list = new ArrayList<PdfWidgetAnnot>();

		{
			Vector<PdfAnnot> pageAnnots = alist.getAnnotObjs(_page.getNum(), true);
			Enumeration<PdfAnnot> e = pageAnnots.elements();
			while (e.hasMoreElements()) {
				PdfAnnot annot = e.nextElement();
				if (annot instanceof PdfWidgetAnnot) {
					PdfWidgetAnnot widget = (PdfWidgetAnnot) annot;
                    if(widget.isSupported())
					    _list.add(widget);
				}
			}
		}

		// Implement the tabbing order according to the /Tabs parm in the page
		// object.
		String tabs = _page.getTabs() == null ? "" : _page.getTabs();

		// A null or unrecognised /Tabs value matches no branch and keeps the annotation list
		// order.
		if (tabs.equals("/R"))
			sortByRows(_list);
		else if (tabs.equals("/C"))
			sortByColumns(_list);
		else if (tabs.equals("/W") || tabs.equals("/A"))
			;// this uses the /W order of the page as it is.
		else if (tabs.equals("/S"))
			;// structure order is not implemented; this uses the same order as /W.

		// Widgets are sorted before this point; sorting rebuilds _list in place.
		_iter = _list.iterator();

		// Advance past the supplied widget
		if (wincoming != null)
			for (PdfWidgetAnnot ann : this)
		{
			// The iterator stops just after wincoming. If wincoming is not in the list, the loop
			// exhausts the iterator and hasNext() is false.
			if (ann == wincoming)
				break;
		}

	}

	// Implements Iterator<PdfWidgetAnnot> interface

	@Override
	public boolean hasNext() {
		return _iter.hasNext();
	}

	@Override
	public PdfWidgetAnnot next() {
		return _iter.next();
	}

	@Override
	public void remove() {
		// Removal is a no-op; _list is never changed through this iterator.
		return;
	}

	// Implements Iterable<PdfWidgetAnnot>.
	@Override
	public Iterator<PdfWidgetAnnot> iterator() {
		return this;
	}

	/**
	 * Wrapper used for the grouping pass, which removes entries from a copy while the original
	 * list is rebuilt.
	 */
	private static class widget_entry {
		PdfWidgetAnnot widget;

		static List<widget_entry> adaptList(List<PdfWidgetAnnot> list) {
			List<widget_entry> entryList = new ArrayList<widget_entry>();
			for (PdfWidgetAnnot widget : list) {
				widget_entry we = new widget_entry();
				we.widget = widget;
				entryList.add(we);
			}
			return entryList;
		}
	}

	/**
	 * Sort the widget fields by Y and group them into rows of overlapping
	 * vertical midpoints, top-to-bottom.
	 * 
	 */
	private void sortByRows(List<PdfWidgetAnnot> list) {

		List<widget_entry> wlist = widget_entry.adaptList(list);


		Collections.sort(wlist, TOP_DOWN);
		
		XYRect refRect = null;
		List<List<widget_entry>> rows = new ArrayList<List<widget_entry>>();
		while (wlist.size() > 0 ){
			List<widget_entry> row = new ArrayList<widget_entry>();
		
			for ( Iterator<widget_entry> weIter = wlist.iterator(); weIter.hasNext(); /* empty */ ) {
				widget_entry we = weIter.next();
					if ( row.size()== 0 ){
						// The first remaining entry is the row's reference for every later overlap
						// test. Entries in a row are put in x order when the list is rebuilt.
						refRect = we.widget.getUserRect();
						row.add(we);
						weIter.remove();
					}
					else {
						XYRect rect = we.widget.getUserRect();
						int midptA = rect.y + rect.height/2;
						int midptB = refRect.y + refRect.height/2;
						// Joins the row when either field's vertical midpoint lies strictly inside
						// the other's span. For example, a reference at y=100 with h=20 has
						// midpoint 110; a field at y=95 with h=20 has midpoint 105, which is
						// inside 100..120.
						boolean a = midptA > refRect.y && midptA < (refRect.y + refRect.height); 
						boolean b = midptB > rect.y && midptB < (rect.y + rect.height); 
						if ( a || b ){
							row.add(we);
							weIter.remove();
						}
						else {
							// The first entry that does not overlap ends the row, even if later
							// entries would overlap. Nulling the row stops it being added twice.
							rows.add(row);
							row = null;
							break;
						}
					}
			}
			if (null != row ) {
				rows.add(row);
			}
		}
		list.clear();	//re-build original list in sorted order
		for ( List<widget_entry> weList : rows){
			Collections.sort(weList, LEFT_TO_RIGHT);
			for ( widget_entry we : weList ){
				list.add(we.widget);
			}
		}

	}

	/**
	 * Sort the widget fields by X and group them into columns of overlapping
	 * horizontal midpoints, left-to-right.
	 * 
	 */
	private void sortByColumns(List<PdfWidgetAnnot> list) {

		List<widget_entry> wlist = widget_entry.adaptList(list);

		Collections.sort(wlist, LEFT_TO_RIGHT);
		
		XYRect refRect = null;
		List<List<widget_entry>> columns = new ArrayList<List<widget_entry>>();
		while (wlist.size() > 0 ){
			List<widget_entry> column = new ArrayList<widget_entry>();
		
			for ( Iterator<widget_entry> weIter = wlist.iterator(); weIter.hasNext(); /* empty */ ) {
				widget_entry we = weIter.next();
					if ( column.size()== 0 ){
						refRect = we.widget.getUserRect();
						column.add(we);
						weIter.remove();
					}
					else {
						XYRect rect = we.widget.getUserRect();
						int midptA = rect.x + rect.width/2;
						int midptB = refRect.x + refRect.width/2;
						// Same strict midpoint overlap test as rows, using x and width. For
						// example, x=10,w=40 and x=30,w=40 have midpoints 30 and 50; 30 lies
						// inside 30..70? No, but 50 lies inside 10..50? No, so they form separate
						// columns.
						boolean a = midptA > refRect.x && midptA < (refRect.x + refRect.width); 
						boolean b = midptB > rect.x && midptB < (rect.x + rect.width); 
						if ( a || b ){
							column.add(we);
							weIter.remove();
						}
						else {
							columns.add(column);
							column = null;
							break;
						}
					}
			}
			if (null != column ) {
				columns.add(column);
			}
		}
		list.clear();	//re-build original list in sorted order
		for ( List<widget_entry> weList : columns){
			Collections.sort(weList, TOP_DOWN);
			for ( widget_entry we : weList ){
				list.add(we.widget);
			}
		}

	}
}
