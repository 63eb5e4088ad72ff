package com.cylevex.reader.pdf;

import com.cylevex.reader.cpdf.BaseFont;
import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.cpdf.PdfAnnotList;
import com.cylevex.reader.cpdf.PdfField;
import com.cylevex.reader.cpdf.PdfForm;
import com.cylevex.reader.cpdf.PdfTextAnnot;
import com.cylevex.reader.cpdf.PdfUtils;
import com.cylevex.reader.cpdf.PdfWidgetAnnot;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.Deflater;

/**
 *  This is a utility class for writing the annotation and form changes of a
 *  PDF document as an incremental update.  The document must be opened via
 *  the PDFDoc class and the PdfRender class used to render pages.
 */
public class AnnotObjWriter {

    /**
     *  Callback interface for allocating extra refs required by XFA form data.
     */
    public interface AllocRefCallback {

        /**
         * This callback method is used to allocate extra refs that are required
         * by the XFA form data.
         * 
         * @return  the new PDFRef
         */
        PDFRef allocRef();
    }
    /**
     * Headroom added to the current end of data when choosing the byte width of xref stream
     * offsets.
     */
    private static final int MAX_XREF_STREAM_SIZE = 10000;

    /** 
     *  This is a helper class for writing the data blocks that make up the
     *  PDF document.  A DataWriter object is used to encapsulate the details of
     *  writing different types of data (ints, chars, strings, etc) into a single
     *  array of bytes.
     */
    private class DataWriter {

        private ByteArrayOutputStream baos;
        private DataOutputStream dos;
        private int length;

        DataWriter() {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            this.length = 0;
        }

        int getLength() {
            return this.length;
        }

        void writeChar(int c)
                throws Exception {
            dos.writeByte(c);
            length++;
        }

        void writeInt(int num)
                throws Exception {
            String s = Integer.toString(num);
            dos.writeBytes(s);
            length += s.length();
        }

        void writeBytes(byte b[])
                throws Exception {
            dos.write(b);
            length += b.length;
        }

        /**
         * writeBytes keeps only the low byte of each char, so length matches the bytes written
         * only for single-byte text.
         */
        void writeString(String s)
                throws Exception {
            dos.writeBytes(s);
            length += s.length();
        }

        void commit(FileOutputStream fos)
                throws Exception {
            dos.flush();
            dos.close();
            baos.flush();
            baos.close();
            fos.write(baos.toByteArray());
            fos.flush();
            // sync forces the bytes to the device before writePDF counts the save as done.
            fos.getFD().sync();
        }
    }

    /** 
     *  This class represents an entry in the XRef table that shows the offset
     *  of an object in the document.  Since this class is only
     *  needed by this file, it is a private, local class.
     */
    private static class CerXRefEntry {

        static final int FREE = 1;
        static final int ALLOCATED = 2;
        int type; // indicates whether this table entry represents free or allocated objects
        int num; 				// PDF object number
        int gen;                // PDF object generation number
        int offset;             // For allocated objects, contains offset into PDF file; for free objects, contains offset of next free object

        CerXRefEntry(int type, int num, int gen, int offset) {
            this.type = type;
            this.num = num;
            this.gen = gen;
            this.offset = offset;
        }
    }
    private PDFDoc doc;
    private CpdfRender pdfRender;
    private PdfAnnotList annotList;
    private DataWriter dw;
    private int xrefStart;
    private XRefEntryList xrefEntries;
    private static byte[] BOM_BE = {(byte) 0xFE, (byte) 0xFF};
    private String appVersion;	// a string representing the version of the RepliGo app.

    public AnnotObjWriter(CpdfRender pdfRender, String appVersion) {
        this.pdfRender = pdfRender;
        this.appVersion = appVersion;
        annotList = pdfRender.getAnnotList();
        doc = pdfRender.doc;
    }

    /**
     *  Writes the document update to the supplied destination <tt>File</tt>.
     * 
     * @param file	The output file
     * @param  mergeRefs  when true, newly created annots array refs are stored
     *                    back into the pages; when false, the sticky note
     *                    appearances are reset after writing.
     */
    public void writePDF(File file, boolean mergeRefs)
            throws Exception {
        FileOutputStream os = null;
        boolean commited = false; // whether file was succesfully generated
        XRef xref = doc.getXRef();

        try {
            dw = new DataWriter();

            List<PdfField> filledFields = new ArrayList<PdfField>();

            Vector xrefEntryVector = new Vector();
            xrefEntries = new XRefEntryList(xref.getNextFreeRef().getNum());

            int numPages = doc.getNumPages();
            for (int i = 1; i <= numPages; i++) {
                if (!annotList.hasModifiedAnnots(i)) {
                    continue; // no changes to this page
                }

                xrefEntryVector.removeAllElements();

                int indexInc = 0;
                // The list still holds deleted annotations. They are skipped here and in the array
                // helpers.
                Vector annots = annotList.getAnnotObjs(i, false);
                int numAnnots = annots.size();
                for (int aIndex = 0; aIndex < numAnnots; aIndex++) {
                    PdfAnnot annot = (PdfAnnot) annots.elementAt(aIndex);
                    if (annot.isDeleted()) {
                        continue;
                    }
                    // indexInc counts the annotations that remain on the page.
                    indexInc++;
                    if (annot.isDirty()) {
                        writeAnnot(annot, xrefEntryVector, xref, xrefEntries);
                        if (annot instanceof PdfWidgetAnnot) {
                            filledFields.add(((PdfWidgetAnnot) annot).getField());
                        }
                    } else if (annot.getRef() == null) {
                        writeAnnot(annot, xrefEntryVector, xref, xrefEntries);
                    }
                }

                Page page = doc.getCatalog().getPage(i);

                // With no annotations left, the page is rewritten without /Annots.
                if (indexInc == 0) {
                    writePageObject(page, null, xrefEntries);
                    if (mergeRefs) {
                        // the page no longer has any annots
                        page.setAnnotsRef(null);
                    }
                    continue;
                }

                // By this point every remaining annotation has a ref, which requiresArrayUpdate
                // and writeAnnotsArray rely on.
                if (requiresArrayUpdate(page, annots, indexInc)) // have to write a new array
                {
                    PDFRef arrayRef;

                    Object obj = page.getAnnotsNF(); // not resolved
                    // An existing indirect array is rewritten under its own number, so the page
                    // object need not change.
                    if (obj instanceof PDFRef) // had an annots array before
                    {
                        arrayRef = (PDFRef) obj;
                    } else // had no annots array before - create one
                    {
                        // A page whose annots were absent or direct gets a new indirect array, and
                        // the page is rewritten to point at it.
                        arrayRef = xref.getRef(xref.getNextFreeRef().getNum() + xrefEntries.getNumNewObjects());
                        writePageObject(page, arrayRef, xrefEntries);
                        if (mergeRefs) {
                            // store the newly created array ref on the page
                            page.setAnnotsRef(arrayRef);
                        }
                    }

                    writeAnnotsArray(arrayRef, annots, xrefEntries);
                }
            }
            
            // Write the XFA obj via the form object.
            PdfForm form = pdfRender.getForm();
            if (form != null) {
                PdfField.DepthFirstIterator.FieldFilter iterFilter = new PdfField.DepthFirstIterator.FieldFilter() {
                    @Override
                    public boolean accept(PdfField field) {
                        // Only changed fields not already merged are written, each at its existing
                        // ref.
                        return field.isDirty() && !field.isMerged();
                    }
                };
                for (PdfField field : form.depthIterator(iterFilter)) {
                    PDFRef ref = field.getRef();
                    xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, ref.getNum(), ref.getGen(), (int) doc.getFileSize() + dw.getLength()));
                    dw.writeBytes(field.write());
                    filledFields.add(field);
                }

                final XRef allocRefXref = xref; // For anonymous class call back
                // The callback draws numbers from the same counter. The XFA object's entry is
                // added below before anything else allocates.
                PDFRef xfaObjRef = form.getXfaObjRef(new AllocRefCallback() {
                    public PDFRef allocRef() {
                        // Use the next free ref for new object
                        return allocRefXref.getRef(allocRefXref.getNextFreeRef().getNum()
                                + xrefEntries.getNumNewObjects());
                    }
                });
                // XFA data is written only when there is an XFA object and at least one field
                // changed.
                if (xfaObjRef != null && filledFields.size() > 0) {
                    // Writes out the entire xfa object with updated data
                    byte[] xfaObjData = form.writeXfaObj(xfaObjRef, filledFields);
                    if (xfaObjData != null) {
	                    // With omitXfa the XFA object is not written, but the form dictionary may
	                    // still be rewritten.
	                    if (!form.omitXfa()) {
	                        // Add the xfa object to the xref table
	                        CerXRefEntry xfaObjEntry = new CerXRefEntry(CerXRefEntry.ALLOCATED,
                                xfaObjRef.getNum(),
                                xfaObjRef.getGen(),
                                (int) doc.getFileSize() + dw.getLength());
	                        xrefEntries.addElement(xfaObjEntry);
	                        dw.writeBytes(xfaObjData);
	                    }
	                    if (form.needsRewrite()) {
	                        // Need to rewrite the document form dictionary
	                        // to include a reference to the xfa object
	                        if (form.isIndirect()) {
                                // xfaObjRef is reused here to hold the form dictionary's own ref.
                                xfaObjRef = form.getRef();
                                CerXRefEntry formEntry = new CerXRefEntry(
	                            		CerXRefEntry.ALLOCATED,
                                		xfaObjRef.getNum(),
                                		xfaObjRef.getGen(),
                                		(int) doc.getFileSize() + dw.getLength());
	                            xrefEntries.addElement(formEntry);
	                            dw.writeBytes(form.writeFormDictionary());
	                        } else if (!form.isXfaIndirect()) {
	                            // the document catalog contains the form directly, so rewrite it.
                                PDFRef docCatRef = xref.getRoot();
                                CerXRefEntry docCatEntry = new CerXRefEntry(
	                            		CerXRefEntry.ALLOCATED,
                                		docCatRef.getNum(),
                                		docCatRef.getGen(),
                                		(int) doc.getFileSize() + dw.getLength());
	                            xrefEntries.addElement(docCatEntry);
	                            dw.writeBytes(form.writeDocCatalog(docCatRef));
	                        }
	                    }
                    }
                }
            }

            PDFRef infoRef = null;
            // Only an indirect info dictionary is rewritten. Otherwise infoRef stays null and
            // /Info is left out of the trailer.
            Object obj = xref.getDocInfoNF();
            if (obj instanceof PDFRef) {
                infoRef = (PDFRef) obj;
                writeDocInfo(infoRef, xrefEntries);
            }

            // Sorting by number is required, since the section ranges are built from runs of
            // consecutive numbers.
            sortXRefEntries(xrefEntries);

            int index = (int) doc.getFileSize();
            if (xref.isXRefHybird()) {
                // we've already written out the objects associated with the annotations
                // that have been modified.  So now we need to write out the xref stream,
                // the xref table, and the new file trailer
                int xrefStmOffset = index + dw.getLength();
                writeXRefStream(xref, infoRef, xrefStmOffset, xrefEntries);

                // now write out the xref table
                index = xrefStart = index + dw.getLength();
                writeXRefTable(xref, infoRef, xrefEntries);

                // write out the final eof for this update and then add it to the file next
                writeEOF(index);

                // Taken after writeEOF, so this is the offset where the empty update begins.
                int updateXrefTableStart = (int) doc.getFileSize() + dw.getLength();
                writeXRefHybridUpdate(xref, infoRef, xrefStmOffset, index);

                // now write out the final file trailer
                index = xrefStart = updateXrefTableStart;

            } else if (xref.isXRefStream()) {
                // the "save" update of this file contains ONLY a new xref stream
                // we've already written out the objects associated with the annotations
                // that have been modified.  Now we need to create the xref stream
                // and also the new file trailer
                index = xrefStart = index + dw.getLength();
                writeXRefStream(xref, infoRef, index, xrefEntries);

            } else // normal update - write a new xref table
            {
                index = xrefStart = index + dw.getLength();
                writeXRefTable(xref, infoRef, xrefEntries);
            }

            writeEOF(index);

            // The output file receives only the buffered update bytes.
            os = new FileOutputStream(file);
            // Nothing reaches the file until every step above has succeeded.
            dw.commit(os);

            if (!mergeRefs) {
                // reset the sticky note appearances
                PdfTextAnnot.resetStickyNoteAppearances();
            }

            commited = true;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable t) {
                }
            }
            // Any failure before this point leaves no partial file behind.
            if (!commited) {
                file.delete();
            }
        }
    }

    /**
     *  The xref table has to be updated so that the next save will create
     *  references in the xref to the correct modified objects.  The
     *  annotation-specific xref entries written here are applied to the
     *  document's xref.
     */
    public void updateXRefTable() {
        // Call only after writePDF has succeeded. This points the document at the new xref and
        // records the new offsets, so the next save chains its /Prev to this update. Afterwards
        // xrefEntries is null, so a second call without a new writePDF fails.
        XRef xref = doc.getXRef();
        xref.setLastXRefPos(xrefStart);
        int size = xrefEntries.size();
        for (int i = 0; i < size; i++) {
            CerXRefEntry xre = (CerXRefEntry) xrefEntries.elementAt(i);
            xref.setRefEntry(xre.num, xre.gen, xre.offset);
        }
        xrefEntries.clear();
        xrefEntries = null; // release xrefEntries to gc
    }

    private void writeAnnot(PdfAnnot annot, Vector annotRefs, XRef xref, XRefEntryList xrefEntries)
            throws Exception {
        PDFRef ref = annot.getRef();
        // New numbers are the next free number plus the new objects already entered. That count
        // grows only as entries are added, so any number taken here is handed out again by the
        // next allocation unless its entry has been added by then.
        int num = xref.getNextFreeRef().getNum() + xrefEntries.getNumNewObjects();

        if (ref == null) {
            ref = xref.getRef(num++);
            annot.setRef(ref, xref);
        }

        // for annotations, we have to assign refs for sub objects: place holders for the
        // annot appearance "/AP" part and for the fonts.  Doing all this here allows the
        // object to be laid out correctly when it's time to write it out.
        int numRefs = annot.getNumAppearanceRefs();
        if (numRefs > 0) {
            PDFRef refs[] = new PDFRef[numRefs];
            for (int ii = 0; ii < refs.length; ii++) {
                refs[ii] = xref.getRef(num++);
            }
            annot.setAppearanceRefs(refs);
        }

        numRefs = annot.getNumFontRefs();
        if (numRefs > 0) {
            PDFRef refs[] = new PDFRef[numRefs];
            for (int ii = 0; ii < refs.length; ii++) {
                refs[ii] = xref.getRef(num++);
            }
            annot.setFontRefs(refs);
        }

        // Offsets are fileSize plus the bytes buffered so far, so the update is laid out as if
        // appended right after the original file.
        int absoluteOffset = (int) doc.getFileSize();

        annotRefs.addElement(ref);
        xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, ref.getNum(), ref.getGen(), absoluteOffset + dw.getLength()));
        dw.writeBytes(annot.write());
        PDFRef refs[] = annot.getAppearanceRefs();
        if (refs != null) {
            int num1 = refs.length;
            for (int i = 0; i < num1; i++) {
                // Sub-objects are written in appearance-ref order, so writeSubObject(i) must
                // correspond to refs[i].
                xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, refs[i].getNum(), refs[i].getGen(), absoluteOffset + dw.getLength()));
                dw.writeBytes(annot.writeSubObject(i));
            }
        }
        // If annot contains a font resource dictionary, the font will be rendered below
        ArrayList fonts = annot.getFonts();
        if (fonts != null) {
            Iterator iterator = fonts.iterator();
            while (iterator.hasNext()) {
                BaseFont font = (BaseFont) iterator.next();
                if (font.isDirty()) {
                    for (int fi = 0; fi < font.getNumRefs(); fi++) {
                        xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED,
                                font.getRef(fi).getNum(),
                                font.getRef(fi).getGen(),
                                absoluteOffset + dw.getLength()));
                        dw.writeBytes(font.renderToBytes(fi));
                    }
                    // Clearing the flag means a font shared by several annotations is written only
                    // once per update.
                    font.setDirty(false);
                }
            }
        }

        // If there are any modified objects that need to be written, they must be aded to the list
        // of entries for the xref table.
        PDFRef modObjRefs[] = annot.getModifiedRefs();
        if (modObjRefs != null) {
            CerXRefEntry entry;

            int num1 = modObjRefs.length;
            for (int i = 0; i < num1; i++) {
                // An object already entered in this update, for example one changed through an
                // earlier annotation, is not written again.
                if (xrefEntries.findElementNumbered(modObjRefs[i].getNum()) != null) {
                    continue;
                }

                entry = new CerXRefEntry(CerXRefEntry.ALLOCATED, modObjRefs[i].getNum(), modObjRefs[i].getGen(), absoluteOffset + dw.getLength());
                xrefEntries.addElement(entry);
                dw.writeBytes(annot.writeModifiedObject(i));
            }
        }
    }

    /**
     * Returns false only when the page already has an indirect array with the same refs in the
     * same order.
     */
    private boolean requiresArrayUpdate(Page page, Vector annots, int numAnnots) {
        Object obj = page.getAnnotsNF(); // not resolved
        if (obj instanceof PDFRef) {
            Annots aList = page.getAnnotsList();
            if (aList == null || numAnnots != aList.getNumAnnots()) {
                return true;
            }
            int size = annots.size();
            for (int i = 0, j = 0; i < size; i++) {
                PdfAnnot annot = (PdfAnnot) annots.elementAt(i);
                if (annot.isDeleted()) {
                    continue;
                }
                Annot annot1 = aList.getAnnot(j++);
                if (!annot.getRef().equals(annot1.getRef())) {
                    return true;
                }
            }

            return false; // hasn't changed
        }
        return true; // didn't have array before and now need one
    }

    private void writeAnnotsArray(PDFRef arrayRef, Vector elementRefs, XRefEntryList xrefEntries)
            throws Exception {
        int num = elementRefs.size();
        // With nothing to list, neither an array object nor an xref entry is written.
        if (num <= 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();

        int count = 0;
        for (int i = 0; i < num; i++) {
            PdfAnnot annot = (PdfAnnot) elementRefs.elementAt(i);
            if (annot.isDeleted()) {
                continue;
            }

            PDFRef ref = annot.getRef();
            if (count != 0) {
                sb.append(' ');
            }
            sb.append(ref.toString());
            count++;
        }

        if (count > 0) {
            num = arrayRef.getNum();
            int gen = arrayRef.getGen();
            xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, num, gen, (int) doc.getFileSize() + dw.getLength()));
            dw.writeInt(num);
            dw.writeChar(' ');
            dw.writeInt(gen);
            dw.writeString(" obj\n[");
            dw.writeString(sb.toString());
            dw.writeString("]\n");
            dw.writeString("endobj\n");
        }
    }

    private void writePageObject(Page page, PDFRef annotsArrayRef, XRefEntryList xrefEntries)
            throws Exception {
        // The page is rewritten under its existing number and generation. Only the keys written
        // below appear in the new page dictionary.
        PDFRef ref = page.getRef();
        int num = ref.getNum();
        int gen = ref.getGen();

        xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, num, gen, (int) doc.getFileSize() + dw.getLength()));

        dw.writeInt(num);
        dw.writeChar(' ');
        dw.writeInt(gen);
        dw.writeString(" obj\n<<");

        dw.writeString("/Type/Page");
        dw.writeString("/Parent ");
        dw.writeString(page.getParentRef().toString());

        Object obj = page.getContentsNF();

        if (obj != null) {
            if (obj instanceof PDFRef) {
                dw.writeString("/Contents ");
                dw.writeString(((PDFRef) obj).toString());
            } else if (obj instanceof PDFArray) {
                dw.writeString("/Contents");
                dw.writeString(((PDFArray) obj).toString());
            }
        }

        // Passing null omits /Annots, which is how a page drops all of its annotations.
        if (annotsArrayRef != null) {
            dw.writeString("/Annots ");
            dw.writeString(annotsArrayRef.toString());
        }

        if (page.getLastModified() != null) {
            dw.writeString("/LastModified");
            dw.writeString(page.getLastModified());
        }

        int num1 = page.getRotate();
        if (num1 != 0) {
            dw.writeString("/Rotate ");
            dw.writeInt(num1);
        }

        PDFRectangle box = page.getMediaBox();
        if (box != null) {
            dw.writeString("/MediaBox");
            dw.writeString(box.toString());
        }

        box = page.getCropBox();
        if (box != null) {
            dw.writeString("/CropBox");
            dw.writeString(box.toString());
        }

        box = page.getBleedBox();
        if (box != null) {
            PDFRectangle boxMB = page.getMediaBox();
            // A box equal to the MediaBox is not written.
            if (!box.equals(boxMB)) {
                dw.writeString("/BleedBox");
                dw.writeString(box.toString());
            }
        }
        box = page.getTrimBox();
        if (box != null) {
            PDFRectangle boxMB = page.getMediaBox();
            if (!box.equals(boxMB)) {
                dw.writeString("/TrimBox");
                dw.writeString(box.toString());
            }
        }
        box = page.getArtBox();
        if (box != null) {
            PDFRectangle boxMB = page.getMediaBox();
            if (!box.equals(boxMB)) {
                dw.writeString("/ArtBox");
                dw.writeString(box.toString());
            }
        }

        // Inherited resources come from an ancestor, so they are not copied into the page.
        if (!page.inheritedResources()) // only write out resources if it isn't inherited
        {
            if (page.getResourceRef() != null) {
                dw.writeString("/Resources ");
                dw.writeString(page.getResourceRef().toString());
            } else if (page.getResourceDict() != null) {
                dw.writeString("/Resources");
                dw.writeString(page.getResourceDict().toString());
            }
        }

        if (page.hasStructParents()) {
            dw.writeString("/StructParents ");
            dw.writeInt(page.getStructParents());
        }

        if (page.getTabs() != null) {
            dw.writeString("/Tabs");
            dw.writeString(page.getTabs());
        }
        if (page.getBoxColorInfo() != null) {
            dw.writeString("/BoxColorInfo");
            dw.writeString(page.getBoxColorInfo().toString());
        }
        if (page.getGroup() != null) {
            dw.writeString("/Group");
            dw.writeString(page.getGroup().toString());
        }
        if (page.getPieceInfo() != null) {
            dw.writeString("/PieceInfo");
            dw.writeString(page.getPieceInfo().toString());
        }
        PDFStream metadata = page.getMetadata();
        if ((Object) metadata instanceof PDFRef) {
            dw.writeString("/Metadata ");
            dw.writeString(metadata.toString());
        }
        dw.writeString(">>\n");
        dw.writeString("endobj\n");
    }

    private void writeDocInfo(PDFRef ref, XRefEntryList xrefEntries)
            throws Exception {
        xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, ref.getNum(), ref.getGen(), (int) doc.getFileSize() + dw.getLength()));

        dw.writeInt(ref.getNum());
        dw.writeChar(' ');
        dw.writeInt(ref.getGen());
        dw.writeString(" obj\n<<");

        // Copy the existing entries of the Document Information Dictionary.
        writeInfoField("Producer", ref, true);
        writeInfoField("Keywords", ref, true);
        writeInfoField("Subject", ref, true);
        writeInfoField("Author", ref, true);
        writeInfoField("Title", ref, true);
        writeInfoField("Creator", ref, true);

        // CreationDate is written without the Unicode flag used for the text fields above.
        writeInfoField("CreationDate", ref, false);

        // add a custom entry holding the app version
        if (appVersion != null) {
            writeInfoField("RepliGoReaderInfo", "RepliGo Reader " + appVersion, false);

        }

        // ModDate is always set to the time of this save.
        dw.writeString("/ModDate");
        String temp = PdfUtils.longToPdfDate(System.currentTimeMillis());
        if (doc.getXRef().isEncrypted()) {
            dw.writeChar('(');
            dw.writeBytes(doc.getXRef().encodeText(temp, ref.getNum(), ref.getGen()));
            dw.writeChar(')');
        } else {
            dw.writeString(PdfUtils.encodeText(temp, null, false));
        }

        dw.writeString(">>\n");
        dw.writeString("endobj\n");
    }

    private String makeFileIdentifier(String pathName, int fileSize) {
        StringBuffer sb = new StringBuffer();
        byte[] digest;

        sb.append("RepliGo Reader");
        sb.append(pathName);
        sb.append(fileSize);
        // The current time makes the identifier differ on every save.
        sb.append(System.currentTimeMillis());
        sb.append(getInfoField("Producer"));
        sb.append(getInfoField("Keywords"));
        sb.append(getInfoField("Subject"));
        sb.append(getInfoField("Author"));
        sb.append(getInfoField("Title"));
        sb.append(getInfoField("Creator"));
        sb.append(getInfoField("CreationDate"));

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(sb.toString().getBytes());
            digest = md5.digest();
        } catch (Exception e) {
            // Without MD5 the hex of the string's hash code is used, and its characters are
            // hex-encoded again below; hash text "1a" gives "3161".
            digest = Integer.toHexString(sb.toString().hashCode()).getBytes();
        }

        sb.setLength(0);
        for (int i = 0; i < digest.length; i++) {
            // Each digest byte becomes two digits, so an MD5 digest gives 32 characters.
            String temp = Integer.toHexString(digest[i] & 0xFF).toUpperCase();
            if ((digest[i] & 0xFF) < 16) {
                sb.append('0'); // add leading zero for single digits
            }
            sb.append(temp);
        }

        return sb.toString();
    }

    private void writeXRefTableSection(XRefEntryList xrefEntries, int startIndex, int endIndex)
            throws Exception {
        CerXRefEntry xre;
        String temp;
        StringBuffer sb2 = new StringBuffer();

        xre = (CerXRefEntry) xrefEntries.elementAt(startIndex);
        dw.writeInt(xre.num);
        dw.writeChar(' ');
        dw.writeInt(endIndex - startIndex);
        dw.writeString("\n");

        for (int i = startIndex; i < endIndex; i++) {
            xre = (CerXRefEntry) xrefEntries.elementAt(i);
            sb2.setLength(0);
            sb2.append("0000000000");
            temp = Integer.toString(xre.offset);
            // Cutting the ten zeros down to 10 minus the digit count, then appending the digits,
            // zero-pads to ten places. Offset 1234 gives "0000001234".
            sb2.setLength(10 - temp.length());
            sb2.append(temp);
            sb2.append(' ');
            sb2.append("00000");
            temp = Integer.toString(xre.gen);
            // The same trick pads the generation to five digits. After the offset and the space
            // the buffer is 16 characters long, so gen 0 gives "00000". With " n\r\n" every line
            // is exactly 20 bytes, and every entry is written as in use.
            sb2.setLength(16 - temp.length());
            sb2.append(temp);
            sb2.append(" n\r\n");
            dw.writeString(sb2.toString());
        }
    }

    private void writeXRefTable(XRef xref, PDFRef infoRef, XRefEntryList xrefEntries)
            throws Exception {
        int sections[];
        int n;

        dw.writeString("xref\n");

        sections = makeXRefSectionRanges(xrefEntries);
        n = xrefEntries.size();

        for (int i = 0; sections[i] < n; i++) {
            writeXRefTableSection(xrefEntries, sections[i], sections[i + 1]);
        }

        dw.writeString("trailer\n");
        dw.writeString("<<");
        writeTrailerDictValues(xref, infoRef, doc.getFileName(), xref.getLastXRefPos());
        dw.writeString(">>\n");
    }

    private void writeXRefStreamSection(XRefEntryList xrefEntries, int startIndex, int endIndex,
            int lengths[], byte b[], int index) {
        int i, j;
        int temp;

        for (i = startIndex; i < endIndex; i++) {
            CerXRefEntry xre = (CerXRefEntry) xrefEntries.elementAt(i);

            // write every xref entry out as an allocated object (type 1).
            b[index++] = (byte) 1;

            // Each record is the type byte 1, then the offset and the generation, big-endian, in
            // lengths[0] and lengths[1] bytes, matching /W[1 w0 w1]. Offset 0x012345 at width 3 is
            // written 01 23 45.
            temp = xre.offset;
            j = (lengths[0] - 1) * 8;
            while (j >= 0) {
                b[index++] = (byte) ((temp >> j) & 0xFF);
                j -= 8;
            }

            temp = xre.gen;
            j = (lengths[1] - 1) * 8;
            while (j >= 0) {
                b[index++] = (byte) ((temp >> j) & 0xFF);
                j -= 8;
            }
        }
    }

    private void writeXRefStream(XRef xref, PDFRef infoRef, int xrefStm, XRefEntryList xrefEntries)
            throws Exception {
        int objNum = xref.getNextFreeRef().getNum() + xrefEntries.getNumNewObjects();
        PDFRef ref = xref.getRef(objNum);
        int gen = ref.getGen();

        // The stream lists its own object. Its entry is added before calcEntrySizes and
        // makeXRefSectionRanges, so it is sized and indexed with the rest. It is appended after
        // sortXRefEntries and takes the next number from the counter every new object used.
        xrefEntries.addElement(new CerXRefEntry(CerXRefEntry.ALLOCATED, objNum, gen, xrefStm));

        dw.writeInt(objNum);
        dw.writeChar(' ');
        dw.writeInt(gen);
        dw.writeString(" obj\n");

        byte b[];
        byte b1[];
        int sections[];
        int lengths[] = calcEntrySizes(xrefEntries);
        sections = makeXRefSectionRanges(xrefEntries);
        int i = lengths[0] + 1 + lengths[1];
        int n = xrefEntries.size();
        // Every record has the same width: one type byte plus the two field widths.
        int size = n * i;
        b = new byte[size];

        // fill in the raw xref stream data section by section
        int index = 0;

        for (i = 0; sections[i] < n; i++) {
            int start = sections[i];
            int end = sections[i + 1];
            writeXRefStreamSection(xrefEntries, start, end, lengths, b, index);
            // Sections are packed back to back; index advances by the section's entry count times
            // the record width.
            index += ((end - start) * (lengths[0] + 1 + lengths[1]));
        }

        // compress the stream data
        b1 = deflateStream(b);

        dw.writeString("<<");
        writeXRefStreamDictValues(xrefEntries, sections, lengths, b1.length);
        writeTrailerDictValues(xref, infoRef, doc.getFileName(), xref.getLastXRefPos());
        dw.writeString(">>\n");

        dw.writeString("stream\n");
        dw.writeBytes(b1);
        dw.writeString("\n");
        dw.writeString("endstream\n");
        dw.writeString("endobj\n");
    }

    private void writeXRefHybridUpdate(XRef xref, PDFRef infoRef, int xrefStmStart, int xrefTableStart)
            throws Exception {
        // make a section of an xref table with no entries
        dw.writeString("xref\n");
        // An empty subsection: this update adds no entries and only carries the trailer.
        dw.writeString("0 0\n");

        // write out the trailer
        dw.writeString("trailer\n");
        dw.writeString("<<");
        writeTrailerDictValues(xref, infoRef, doc.getFileName(), xrefTableStart);
        dw.writeString("/XRefStm ");
        dw.writeInt(xrefStmStart);
        dw.writeString(">>\n");
    }

    /**
     * xrefStart is the offset of the xref table, stream or update that this startxref points at.
     */
    private void writeEOF(int xrefStart)
            throws Exception {
        dw.writeString("startxref\n");
        dw.writeInt(xrefStart);
        dw.writeChar('\n');
        dw.writeString("%%EOF\n");
    }

    private int[] makeXRefSectionRanges(XRefEntryList xrefEntries) {
        int num = xrefEntries.size();
        // One slot per entry plus one for the terminator is enough, since there can be no more
        // subsections than entries.
        int[] list = new int[num + 1];

        CerXRefEntry xre = (CerXRefEntry) xrefEntries.elementAt(0);
        int i;
        int j = 0;
        int start;
        int prevNum = xre.num;

        start = 0;
        for (i = 0; i < num; i++) {
            xre = (CerXRefEntry) xrefEntries.elementAt(i);

            // A gap in object numbers starts a new subsection; equal or consecutive numbers stay
            // in the current one. The list must be sorted and non-empty. Example: numbers
            // 3,4,5,9,10 give {0,3,5}. Subsections start at indexes 0 and 3, and 5, the size, is
            // the terminator callers stop at.
            if (prevNum + 1 < xre.num) {
                list[j++] = start;
                start = i;
            }
            prevNum = xre.num;
        }
        list[j++] = start;
        list[j] = num;
        return list;
    }

    private int[] calcEntrySizes(XRefEntryList xrefEntries) {
        CerXRefEntry xre;
        int i, size;
        int lengths[] = new int[2];

        int temp = 0;
        // The offset field must hold the offset of everything written so far, plus headroom for
        // the xref stream. Example: a 50,000-byte file with 2,000 buffered bytes gives 62,000.
        // That is at least 0x8000, so offsets take 3 bytes.
        int value = (int) doc.getFileSize() + dw.getLength() + MAX_XREF_STREAM_SIZE;
        if (value < 0x80) {
            lengths[0] = 1;
        } else if (value < 0x8000) {
            lengths[0] = 2;
        } else if (value < 0x800000) {
            lengths[0] = 3;
        } else {
            lengths[0] = 4;
        }

        xre = (CerXRefEntry) xrefEntries.elementAt(0);

        size = xrefEntries.size();
        for (i = 0; i < size; i++) {
            xre = (CerXRefEntry) xrefEntries.elementAt(i);
            if (temp < xre.gen) {
                temp = xre.gen;
            }
        }

        // The generation width follows the largest generation in the list; up to 0x7F takes 1
        // byte.
        if (temp < 0x80) {
            lengths[1] = 1;
        } else if (temp < Short.MAX_VALUE) {
            lengths[1] = 2;
        } else {
            lengths[1] = 3;
        }
        return lengths;
    }

    private class XRefComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            CerXRefEntry xre1 = (CerXRefEntry) o1;
            CerXRefEntry xre2 = (CerXRefEntry) o2;
            // Object numbers are non-negative, so the subtraction cannot overflow. Arrays.sort on
            // objects is stable, so entries with the same number keep their order.
            return (xre1.num - xre2.num);
        }
    }

    public void sortXRefEntries(XRefEntryList list) {
        Object[] objs = list.toArray();
        Arrays.sort(objs, new XRefComparator());

        list.removeAllElements();
        int size = objs.length;
        for (int i = 0; i < size; i++) {
            // objs[i] is typed Object, so this reaches Vector.addElement(Object). The re-added
            // entries are therefore not counted a second time as new objects, and numNewObjects
            // keeps its value across the sort.
            list.addElement(objs[i]);
        }
    }

    /**
     *  The XrefEntryList class is just a normal Vector so that we can easily
     *  assemble lists of XRefEntry objects.  It also has the added benefit
     *  that it can keep track of the number of entries added with numbers
     *  GREATER than the total number of objects in the original file.  This
     *  is important to know so that the "size" field in the trailer can be
     *  updated correctly.  (The size field has to be one more than the
     *  number of the highest numbered object)  It also has some convenience
     *  functions for locating objects that are already in the list.
     */
    private class XRefEntryList extends Vector {

        private static final long serialVersionUID = 1L;
        private int numNewObjects;
        private int numXRefEntries;

        /**
         *  Constructs an empty list with the intial xref number count indicated.
         */
        XRefEntryList(int numXRefEntries) {
            super();
            this.numXRefEntries = numXRefEntries;
        }

        /**
         *  Appends the specified element to the end of this Vector.
         */
        public void addElement(CerXRefEntry xre) {
            super.addElement(xre);
            // This overloads Vector.addElement(Object) rather than overriding it, so only calls
            // made with a CerXRefEntry argument type bump the counter. removeAllElements never
            // resets numNewObjects.
            if (xre.num >= numXRefEntries) {
                numNewObjects++;
            }
        }

        /**
         *  Returns the first XRefEntry in the list with the specified number,
         *  or <tt>null</tt> if none were found.
         * 
         * @param num  the PDF object number associated with the CerXRefEntry
         */
        CerXRefEntry findElementNumbered(int num) {
            for (Enumeration e = elements(); e.hasMoreElements();) {
                CerXRefEntry xre = (CerXRefEntry) e.nextElement();
                if (xre.num == num) {
                    return xre;
                }
            }

            return null;
        }

        /**
         *  Returns the number of XRefEntries that were added to the list with
         *  higher numbers than the ones in the original file.
         */
        int getNumNewObjects() {
            return numNewObjects;
        }
    }

    private void writeXRefStreamDictValues(XRefEntryList xrefEntries, int sections[], int lengths[], int xrefStreamLength)
            throws Exception {
        dw.writeString("/Type/XRef");
        dw.writeString("/W[1 ");
        dw.writeInt(lengths[0]);
        dw.writeChar(' ');
        dw.writeInt(lengths[1]);
        dw.writeChar(']');
        dw.writeString("/Filter/FlateDecode"); // the stream data is compressed
        // Each /Index pair is a section's first object number and its entry count, in the order
        // the records were packed.
        dw.writeString("/Index[");
        int i;

        int n = xrefEntries.size();
        for (i = 0; sections[i] < n; i++) {
            if (i != 0) {
                dw.writeChar(' ');
            }
            int start = sections[i];
            CerXRefEntry xre = (CerXRefEntry) xrefEntries.elementAt(start);
            dw.writeInt(xre.num);
            dw.writeChar(' ');
            int size = sections[i + 1] - start;
            dw.writeInt(size);
        }
        dw.writeString("]");
        dw.writeString("/Length ");
        dw.writeInt(xrefStreamLength);
    }

    private void writeTrailerDictValues(XRef xref, PDFRef infoRef, String pathName, int prevOffset)
            throws Exception {
        dw.writeString("/Size ");
        // /Size must be one past the highest object number: the original size plus the new numbers
        // added in this update.
        dw.writeInt(xref.getXRefSize() + xrefEntries.getNumNewObjects());
        dw.writeString("/Prev ");
        dw.writeInt(prevOffset);
        dw.writeString("/Root ");
        dw.writeString(xref.getRoot().toString());
        if (infoRef != null) {
            dw.writeString("/Info ");
            dw.writeString(infoRef.toString());
        }

        if (xref.isEncrypted()) {
            // The /Encrypt entry, indirect or direct, is carried into the new trailer.
            Object crypt = xref.getTrailerDict().lookupNF("/Encrypt");

            if (crypt != null && crypt instanceof PDFRef) {
                PDFRef ref = (PDFRef) crypt;
                dw.writeString("/Encrypt " + ref);
            } else if (crypt != null) {
                dw.writeString("/Encrypt");
                dw.writeString(crypt.toString());
            }
        }

        Object obj = xref.getTrailerDict().lookup("/ID");
        if (obj instanceof PDFArray) {
            PDFArray idArray = (PDFArray) obj;
            // The first ID element is kept from the original trailer and only the second is
            // regenerated. /ID is written only when the original trailer has one whose first
            // element is a string.
            Object temp = idArray.get(0);
            if (temp instanceof PDFString) {
                dw.writeString("/ID[");
                dw.writeString("<");
                dw.writeString(hexStrToString(((PDFString) temp).getString()));
                dw.writeString(">");
                dw.writeString("<");
                dw.writeString(makeFileIdentifier(pathName, (int) doc.getFileSize()));
                dw.writeString(">");
                dw.writeString("]");
            }
        }
    }

    /**
     *  Compresses and returns the supplied array of bytes.
     */
    private byte[] deflateStream(byte[] stream)
            throws Exception {
        // Deflater's default output is zlib-wrapped, the form /FlateDecode expects.
        Deflater deflater = new Deflater();
        deflater.setInput(stream);
        deflater.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(stream.length);
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buf);
            bos.write(buf, 0, byteCount);
        }
        bos.close();
        return bos.toByteArray();
    }

    private String getInfoField(String key) {
        String value = pdfRender.getInfoString(key);
        if (value == null) {
            value = "";
        }

        return value;
    }

    private void writeInfoField(String key, Object pdfObj, boolean isUnicodeBytes)
            throws Exception {
        Object ref;
        String str = null;
        PDFRef infoRef = null;

        // pdfObj is either the info dictionary's ref, in which case the value is read from the
        // document, or the literal value to write.
        if (pdfObj instanceof PDFRef) {
            infoRef = (PDFRef) pdfObj;
            ref = pdfRender.getInfoStringNF(key);
            if (ref != null) {
                if (ref instanceof String) {
                    str = (String) ref;
                } else if (ref instanceof PDFRef) {
                    StringBuffer sb = new StringBuffer();
                    // The leading space separates the key name from the reference.
                    sb.append(' ');
                    sb.append(((PDFRef) ref).toString());
                    str = sb.toString();
                }
            }
        } else if (pdfObj instanceof String) {
            str = (String) pdfObj;
        }

        // Missing and empty values are omitted.
        if (str != null && str.length() > 0) {
            dw.writeString("/");
            dw.writeString(key);

            // Encrypted documents need the string encrypted with the info object's number and
            // generation, written as a literal string.
            if (doc.getXRef().isEncrypted() && infoRef != null) {
                dw.writeChar('(');
                dw.writeBytes(doc.getXRef().encodeText(str, infoRef.getNum(), infoRef.getGen()));
                dw.writeChar(')');
            } else {
                dw.writeString(PdfUtils.encodeText(str, null, isUnicodeBytes));
            }
        }
    }

    /**
     *  Converts a byte string to a hex string.
     */
    private String hexStrToString(String s) {
        StringBuffer sb = new StringBuffer();
        int i, num = s.length();

        for (i = 0; i < num; i++) {
            // Each char becomes two uppercase hex digits, high nibble first; 'A' (0x41) gives
            // "41".
            byte b1 = (byte) (s.charAt(i) >> 4);
            char c;
            if (b1 < 0x0A) {
                c = (char) (b1 + 0x30);
            } else {
                c = (char) ((b1 - 0x0A) + 'A');
            }
            sb.append(c);
            b1 = (byte) (s.charAt(i) & 0x0F);
            if (b1 < 0x0A) {
                c = (char) (b1 + 0x30);
            } else {
                c = (char) ((b1 - 0x0A) + 'A');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
