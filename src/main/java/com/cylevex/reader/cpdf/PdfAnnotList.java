/*
 * Caches annotation objects per page in a table keyed by page number, building each page once,
 * either from the page's raw annotation array (getAnnotObjs) or from its parsed annots list with
 * render objects attached (addPageAnnotObjs). A static enabled switch gates most calls: while it
 * is off, lookups return empty results and the mutators do nothing. Edits go through
 * addUserAnnotObj and removeAnnotObj, which set the modified flag and only mark removed annots as
 * deleted. After a save, markAnnotsSaved drops deleted entries and clears dirty flags, and
 * clearNewObjectNums resets refs. pageIter picks the page that the next iterator() call walks,
 * yielding its widget annots only.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.Annot;
import com.cylevex.reader.pdf.Annots;
import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.Page;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
* A class for maintaining a list of PDF annotations for a PDF document.
* However, a PdfAnnot object is lazily created the first time a page's
* annotations are referenced.  Thereafter, all references to the page's
* annotation objects are resolved against the original objects.
*/
public class PdfAnnotList implements Iterable<PdfWidgetAnnot> 
{
   /**
    * Decremented before each user annot is added, so user annots get group numbers -1, -2, and so
    * on, while parsed annots are matched to render objects only when their group number is
    * positive, so the two ranges never overlap.
    */
   private int userGroupNum;
   private CpdfRender pdfRender;
   private Hashtable<Integer, Vector<PdfAnnot>> hashtable;
   /**
    * One shared empty result for pages without annots and for the disabled state; it is also
    * stored in the table, so code that adds to a page must replace it rather than append to it, as
    * addUserAnnotObj does.
    */
   private Vector<PdfAnnot> emptyVector;
   /**
    * Set by pageIter and read when iterator() is called, so a for-each loop over pageIter(n) walks
    * page n.
    */
   private int pageIteratorNum;
   private boolean modified;
   /**
    * Static, so a single switch governs every list.
    */
   private static boolean enabled = false;

   /**
   * Create an empty PdfAnnotList object.  
   */
   public PdfAnnotList(CpdfRender render)
   {
      pdfRender = render;
      hashtable = new Hashtable<Integer, Vector<PdfAnnot>>();
      emptyVector = new Vector<PdfAnnot>();
   }

   public CpdfRender getPdfRender()
   {
      return pdfRender;
   }

   public void clear()
   {
      hashtable.clear();
      // Besides dropping every cached page, resets the class-level caches held by BaseFont and
      // PdfTextAnnot.
      BaseFont.clearFontCache();
      PdfTextAnnot.clearStickyNoteAppearances();
   }

   public static void setEnabled(boolean value)
   {
      enabled = value;
   }

   public static boolean isEnabled()
   {
      return enabled;
   }

   public boolean hasModifiedAnnots(int pageNum)
   {
      boolean result = false;

      // While nothing has been marked modified the page's annots are not scanned.
      if (modified)
      {
         Vector<PdfAnnot> annots = hashtable.get(new Integer(pageNum));

         if (annots != null)
         {
            for (int i = 0, numAnnots = annots.size(); i < numAnnots; i++)
            {
               PdfAnnot annot = annots.elementAt(i);

               if (annot.isDirty() || annot.isDeleted())
                  return true;
            }
         }
      }

      return result;
   }

   public boolean hasModifiedAnnots()
   {
      // Reports false while disabled, even if modified is set.
      return !enabled ? false : modified;
   }

   public void markAnnotsModified()
   {
      modified = true;
   }

  /**
   * Called after a document is saved to discard any deleted annotations
   * and clear the dirty flag on any that were modified.
   */
   public void markAnnotsSaved()
   {
      try
      {
         for (Enumeration<Integer> e = hashtable.keys(); e.hasMoreElements(); )
         {
            Integer pageNumber = e.nextElement();
            Vector<PdfAnnot> annots = hashtable.get(pageNumber);
            // Iterating a full-range subList view makes iter.remove() delete from the backing
            // Vector, so deleted annots leave the page's cached list.
            List<PdfAnnot> list = annots.subList(0, annots.size());
            Iterator<PdfAnnot> iter = list.iterator();

            while (iter.hasNext())
            {
               PdfAnnot annot = iter.next();

               if (annot.isDeleted())
               {
                  iter.remove();
               }
               else if (annot.isDirty())
               {
                  annot.setDirty(false);
               }
            }
         }

         // If any step throws, the catch skips this, so modified stays set and the page loop stops
         // where it failed.
         modified = false;
      }
      catch (Exception ignore)
      { }
   }

  /*
   * Called after a document is saved to clear the object references
   * that were set for annots that were added, and the font references
   * of annots that were added or modified.
   */
   public void clearNewObjectNums()
   {
      try
      {
         for (Enumeration<Integer> e = hashtable.keys(); e.hasMoreElements(); )
         {
            Integer pageNumber = e.nextElement();
            Vector<PdfAnnot> annots = hashtable.get(pageNumber);

            for (int i = 0, numAnnots = annots.size(); i < numAnnots; i++)
            {
               PdfAnnot annot = annots.elementAt(i);

               if (annot.isNew())
               {
                  annot.setRef(null, null);
                  annot.setAppearanceRefs(null);
                  annot.setFontRefs(null);
               }
               else if (annot.isDirty())
               {
                  annot.setFontRefs(null);
               }
            }
         }
      }
      catch (Exception ignore)
      { }
   }

  /*
   ** Iterator
   */

   public Iterator<PdfWidgetAnnot> iterator()
   {
      return new WidgetIterator(pageIteratorNum);
   }

   public PdfAnnotList pageIter(int pageNum)
   {
      // Returns this so it can be the target of a for-each loop; the chosen page stays in effect
      // until the next pageIter call.
      pageIteratorNum = pageNum;
      return this;
   }

   /**
    * Keeps a one-element lookahead: _next holds the next widget or null, so hasNext is just a null
    * check.
    */
   public class WidgetIterator implements Iterator<PdfWidgetAnnot>
   {

      public WidgetIterator(int pageNum)
      {
         // An uncached page yields null, leaving _next null so the iterator is empty.
         _annots = hashtable.get(pageNum);

         if (_annots != null)
         {
            _count = _annots.size();
            // Primes _next with the first widget; the null this call returns is discarded.
            next();
         }
      }

      public boolean hasNext()
      {
         return _next != null;
      }

      public PdfWidgetAnnot next()
      {
         // Returns the widget found by the previous call, then scans on from _index for the next
         // one; e.g. for types TEXT, WIDGET, WIDGET the constructor skips index 0 and holds index
         // 1, and the first next() returns it and moves on to hold index 2.
         PdfWidgetAnnot result = (PdfWidgetAnnot) _next;
         _next = null;

         while (_index < _count)
         {
            PdfAnnot annot = _annots.elementAt(_index++);

            if (annot.getType() == PdfAnnot.WIDGET)
            {
               _next = annot;
               break;
            }
         }

         return result;
      }

      /**
       * Does nothing, so the page's list is never changed through the iterator.
       */
      public void remove()
      {
      }

      private int _index;
      private PdfAnnot _next;
      private Vector<PdfAnnot> _annots;
      private int _count;
   }

  /*
   * Return true if we have already created a Vector of PdfAnnot objects
   * for the specified pageNum.
   */
   public boolean hasAnnotObjs(int pageNum)
   {
      // Reports false while disabled, so callers treat every page as not yet built.
      return !enabled ? false : hashtable.containsKey(new Integer(pageNum));
   }

  /*
   * Return a Vector of PdfAnnot objects for the page, creating them
   * the first time the page is referenced.  If displayOnly is true,
   * only the displayable annots are returned.
   */

   public Vector<PdfAnnot> getAnnotObjs(int pageNum, boolean displayOnly)
   {
      Vector<PdfAnnot> pageAnnots;

      if (!enabled)
      {
         pageAnnots = emptyVector;
      }
      else
      {
         Integer pageNumber = new Integer(pageNum);
         pageAnnots = hashtable.get(pageNumber);

         if (pageAnnots == null)
         {
            // Only entries that are a reference whose target is a dictionary become annots; other
            // entries, and those createInstance rejects, are skipped, so the result can be shorter
            // than the array.
            Page page = pdfRender.getPage(pageNum);
            PDFArray annotRefs = (PDFArray) page.getAnnots();

            if (annotRefs != null)
            {
               Vector<PdfAnnot> annotObjs = new Vector<PdfAnnot>();

               for (int i = 0, numAnnots = annotRefs.getLength(); i < numAnnots; i++)
               {
                  Object obj = annotRefs.getNF(i);

                  if (obj instanceof PDFRef)
                  {
                     PDFRef ref = (PDFRef) obj;
                     obj = annotRefs.get(i);

                     if (obj instanceof PDFDict)
                     {
                        try
                        {
                           PdfAnnot annot = PdfAnnot.createInstance((PDFDict) obj, ref, page.getRotate(),
                                                                    pageNum, this);
                           annotObjs.addElement(annot);
                        }
                        catch (Exception ignore)
                        { }
                     }
                  }
               }

               // An empty result becomes the shared emptyVector, which is cached too, so a page
               // with no usable annots is not rebuilt on the next call.
               pageAnnots = (annotObjs.size() > 0) ? annotObjs : emptyVector;
            }
            else
            {
               pageAnnots = emptyVector;
            }

            // Cached before filtering, so the table always holds the full list.
            hashtable.put(pageNumber, pageAnnots);
         }

         if (displayOnly)
         {
            // Filtering yields a new Vector, so changes by the caller do not reach the cache;
            // without displayOnly the cached Vector itself is returned.
            pageAnnots = filterDisplayAnnots(pageAnnots);
         }
      }

      return pageAnnots;
   }

   private Vector<PdfAnnot> filterDisplayAnnots(Vector<PdfAnnot> annots)
   {
      Vector<PdfAnnot> displayables = new Vector<PdfAnnot>();

      for (int i = 0, count = annots.size(); i < count; i++)
      {
         PdfAnnot annot = annots.elementAt(i);

         if (annot.isDisplayable())
         {
            displayables.addElement(annot);
         }
      }

      return displayables;
   }

  /*
   * Collect the RenderObj objects of all displayable annots on the
   * specified page into a new Vector.
   */
   public Vector<RenderObj> getRenderObjs(int pageNum)
   {
      Vector<RenderObj> renderObjs;

      if (!enabled)
      {
         renderObjs = new Vector<RenderObj>();
      }
      else
      {
         renderObjs = new Vector<RenderObj>();
         // Only pages already cached contribute; this method never builds a page, so an unbuilt
         // page gives an empty Vector.
         Vector<PdfAnnot> annots = hashtable.get(new Integer(pageNum));

         if (annots != null)
         {
            for (int i = 0, numAnnots = annots.size(); i < numAnnots; i++)
            {
               PdfAnnot annot = annots.elementAt(i);

               if (annot.isDisplayable())
               {
                  Vector<RenderObj> objs = annot.getRenderObjs();

                  for (int j = 0, numObjs = objs.size(); j < numObjs; j++)
                  {
                     RenderObj ro = objs.elementAt(j);
                     renderObjs.addElement(ro);
                  }
               }
            }
         }
      }

      return renderObjs;
   }

   public void addUserAnnotObj(PdfAnnot annot)
   {
      if (enabled)
      {
         Integer pageNumber = new Integer(annot.getPageNum());
         Vector<PdfAnnot> annots = hashtable.get(pageNumber);

         // A missing list or the shared emptyVector is replaced by a fresh Vector, so adding to
         // one page never puts the annot into the empty result other pages share.
         if (annots == null || annots == emptyVector)
            hashtable.put(pageNumber, (annots = new Vector<PdfAnnot>()));

         annot.setGroupNum(--userGroupNum);
         annot.createRenderObjs();
         annots.addElement(annot);
         modified = true;
      }
   }

   public void removeAnnotObj(PdfAnnot annot)
   {
      if (enabled)
      {
         Integer pageNumber = new Integer(annot.getPageNum());
         Vector<PdfAnnot> annots = hashtable.get(pageNumber);

         // The annot stays in the list with only a deleted mark until markAnnotsSaved removes it;
         // modified is set even when the page has no cached list.
         if (annots != null)
         {
            annot.markDeleted();
            PDFRef popupRef = annot.getPopupRef();

            // The linked popup, found by comparing each annot's ref with the popup ref, is marked
            // deleted along with its parent; only the first match is marked.
            if (popupRef != null)
            {
               for (int i = 0, size = annots.size(); i < size; i++)
               {
                  PdfAnnot tempAnnot = annots.elementAt(i);

                  if (tempAnnot.getRef().equals(popupRef))
                  {
                     tempAnnot.markDeleted();
                     break;
                  }
               }
            }
         }
         modified = true;
      }
   }

  /*
   * Removes the PdfAnnot objects for the specified pageNum, so that
   * a fresh set of objects can be built.
   */
   public void removePageAnnotObjs(int pageNum)
   {
      if (enabled)
         hashtable.remove(Integer.valueOf(pageNum));
   }

  /*
   * Creates the PdfAnnot objects for the specified pageNum from the
   * page's Annots list, registers widget annots with the form, and
   * attaches the already rendered objects to each annot.
   */
   public void addPageAnnotObjs(int pageNum, PdfForm pdfForm)
   {
      if (!enabled)
         return;

      // A failure anywhere below stops the build silently; if it comes after the page's list has
      // been stored, that partial list stays cached and a later call does not rebuild it.
      try
      {
         Page page = pdfRender.getPage(pageNum);
         Integer pageNumObj = new Integer(pageNum);

         // Skipped when the page already has an entry, including the emptyVector stored by
         // getAnnotObjs; to rebuild a page, call removePageAnnotObjs first.
         if (hashtable.get(pageNumObj) == null)
         {
            Annots xpdfAnnots = page.getAnnotsList();

            if (xpdfAnnots != null && xpdfAnnots.getNumAnnots() > 0)
            {
               int      numAnnots = xpdfAnnots.getNumAnnots();
               Vector<PdfAnnot> annotObjs = new Vector<PdfAnnot>(numAnnots);
               int i;

               for (i = 0; i < numAnnots; i++)
               {
                  Annot xpdfAnnot = xpdfAnnots.getAnnot(i);

                  PdfAnnot annot = PdfAnnot.createInstance(xpdfAnnot.getDict(), xpdfAnnot.getRef(),
                                                           page.getRotate(), pageNum, this);
                  annotObjs.addElement(annot);

                  // Widgets are registered as they are created, and finishPageRegistration follows
                  // once, after all of the page's annots.
                  if (pdfForm != null && annot instanceof PdfWidgetAnnot)
                     pdfForm.registerWidget(xpdfAnnot.getRef(), (PdfWidgetAnnot) annot);
               }

               if (pdfForm != null)
                  pdfForm.finishPageRegistration();

               // Stored before render objects are attached, so getInReplyToAnnot below can find
               // reply targets in this page's list.
               hashtable.put(pageNumObj, annotObjs);
               // Each of these render objects carries a group number that ties it to the annot it
               // was drawn for.
               Vector<RenderObj> renderObjs = pdfRender.getRenderOutputDev().getAnnotRenderObjs();
               int numObjs = renderObjs.size();

               for (i = 0; i < numAnnots; i++)
               {
                  PdfAnnot annot = annotObjs.elementAt(i);
                  if (annot.isMarkup() || annot.isFormField())
                  {
                     int groupNum = annot.getGroupNum();
                     // Annots with a group number of zero or less get neither adopted nor newly
                     // built render objects here.
                     if (groupNum > 0)
                     {
                        boolean found = false;
                        // Sticky notes and supported form fields skip the search and always build
                        // their own objects; any other annot adopts every render object with its
                        // group number and builds its own only when none match, e.g. an annot of
                        // group 3 with two group-3 objects takes both.
                        if (annot.getType() != PdfAnnot.STICKY_NOTE)
                           if (!annot.isFormField() || !annot.isSupported())
                           {
                              for (int j = 0; j < numObjs; j++)
                              {
                                 RenderObj obj = renderObjs.elementAt(j);
                                 if (obj.getGroupNum() == groupNum)
                                 {
                                    annot.addRenderObj(obj);
                                    found = true;
                                 }
                              }
                           }
                        if (!found)
                           annot.createRenderObjs();
                     }
                  }
               }

              /*
               * Now that every annot has its RenderObj objects, pass
               * the objects of replies on to the annots they reply to.
               */
               PdfAnnot annot;
               // The else-if pairs with the reply test, so only annots that are not replies get
               // their pencil strokes rounded; reply annots end with no render objects of their
               // own.
               for (i = 0; i < numAnnots; i++)
                  if ((annot = annotObjs.elementAt(i)).inReplyTo() != PdfAnnot.IRT_NONE)
                  {
                     // When inReplyTo() returns IRT_GROUP, the reply's objects move to the target.
                     // For any other reply type they are discarded.
                     if (annot.inReplyTo() == PdfAnnot.IRT_GROUP)
                     {
                        PdfAnnot irtAnnot = getInReplyToAnnot(annot);
                        Vector<RenderObj> ros = annot.getRenderObjs();
                        numObjs = ros.size();

                        for (int j = 0; j < numObjs; j++)
                        {
                           RenderObj obj = ros.elementAt(j);
                           irtAnnot.addRenderObj(obj);
                        }
                     }

                     annot.clearRenderObjs();
                  }
                  else if (annot.getType() == PdfAnnot.PENCIL)
                  {
                     Vector<RenderObj> ros = annot.getRenderObjs();
                     numObjs = ros.size();
                     for (int k = 0; k < numObjs; k++)
                     {
                        // Every render object of a pencil annot is taken to be a path and given
                        // rounded strokes.
                        PathObj obj = (PathObj) ros.elementAt(k);
                        obj.pathFlags |= PathObj.PATHFLAG_STROKE_ROUNDED;
                     }
                  }
            }
         }
      }
      catch (Exception ignore)
      { }
   }

   public PdfAnnot getReplyAnnot(PdfAnnot annot)
   {
      // Returns the first annot on the same page whose in-reply-to ref equals this annot's ref, or
      // null if there is none or the page is not cached.
      Vector<PdfAnnot> annots = hashtable.get(new Integer(annot.getPageNum()));

      if (annots != null)
      {
         PDFRef ref = annot.getRef();

         for (int i = 0, size = annots.size(); i < size; i++)
         {
            PdfAnnot temp = annots.elementAt(i);
            PDFRef irtRef = temp.getIRTRef();

            if (irtRef != null && ref.equals(irtRef))
               return temp;
         }
      }

      return null;
   }

   public PdfAnnot getInReplyToAnnot(PdfAnnot annot)
   {
      // The reverse of getReplyAnnot: returns null for an annot without an in-reply-to ref, on an
      // uncached page, or when no annot on the page has that ref.
      PDFRef irtRef = annot.getIRTRef();

      if (irtRef != null)
      {
         Vector<PdfAnnot> annots = hashtable.get(new Integer(annot.getPageNum()));

         if (annots != null)
         {
            for (int i = 0, size = annots.size(); i < size; i++)
            {
               PdfAnnot temp = annots.elementAt(i);
               PDFRef ref = temp.getRef();

               if (ref.equals(irtRef))
                  return temp;
            }
         }
      }

      return null;
   }

}
