/*
 * Wraps an AcroForm dictionary and its field tree: createInstance builds the tree from /Fields
 * and, when an XFA entry exists, compares AcroForm field names with XFA names to decide whether
 * XFA is kept on save. Pages register widget annotations by ref, then finishPageRegistration lets
 * the top-level fields connect to them through lookupWidget. For saving, call getXfaObjRef before
 * writeXfaObj and before writeFormDictionary or writeDocCatalog, because it records any newly
 * allocated datasets ref that updateXfaDictionary then writes into the XFA array. Both writers
 * edit the shared acroFormDict copy in place, dropping or patching its /XFA entry.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.AnnotObjWriter;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * checkFieldHierarchy determines if the AcroForm hierarchy and the XFA form
 * match. If they do not match, the XFA entry is dropped when the form
 * dictionary is written.
 *
 */

public class PdfForm {
    /**
     * Pairs a registered widget with a connected flag; lookupWidget stops returning an entry once
     * that flag is set, so a connected widget is not handed out again.
     */
    class RegisteredWidget {
        private boolean connected;
        private PdfWidgetAnnot widget;

        RegisteredWidget(PdfWidgetAnnot annot) {
            widget = annot;
        }

        boolean isConnected() {
            return connected;
        }

        void setConnected(boolean flag) {
            connected = flag;
        }

        PdfWidgetAnnot widget() {
            return widget;
        }
    }
    
    private PdfField rootField;
    /**
     * Keyed by PDFRef.toString() rather than by the ref object; created on the first registration
     * and null until then.
     */
    private Map<String, RegisteredWidget> widgetLookup;
    /**
     * The original dictionary, used for lookups and for its XRef; acroFormDict is the copy that
     * gets edited and written.
     */
    private PDFDict acroForm;
    private PDFRef acroFormRef;
    /**
     * Set only for an indirect form; stays null when the form is a direct object.
     */
    private EncryptionContext ectx;
    private ParseObject.ParseDictionary acroFormDict;
    private PDFRef xfaRef;
    private XfaForm xfaForm;
    /**
     * False until checkFieldHierarchy finds every compared AcroForm name among the XFA names;
     * omitXfa reads it.
     */
    private boolean matchedHierarchy;
    // set by getXfaObjRef and used later by updateXfaDictionary
    private PDFRef freshDatasetsRef;


    /**
     * Returns null for a null dictionary, for a missing or non-array /Fields, or for an empty
     * array, so a form exists only when it has fields.
     */
    public static PdfForm createInstance(PDFDict formDict) {
        PdfForm result = null;

        if (formDict != null) {
            Object fieldsValue = formDict.lookup("/Fields");

            if (fieldsValue instanceof PDFArray) {
                PDFArray fields = (PDFArray) fieldsValue;

                if (fields.getLength() > 0) {
                    PdfForm form = new PdfForm(formDict);

                    // The root record has no parent and parses the whole form dictionary; the
                    // hierarchy check below walks the tree it builds.
                    form.rootField = new PdfField(null, 0, null);  // create record for root field.
                    form.rootField.parseFormDictionary(formDict);

                    if (form.rootField != null) {
                        if (form.xfaForm != null) {
                            form.checkFieldHierarchy();
                        }
                    }

                    result = form;
                }
            }
        }

        return result;
    }

    public PdfForm(PDFDict formDict) {
        acroForm = formDict;
        String refKey = "AcroFormRef";
        // AcroFormRef, a key without a leading slash, carries the form's own object ref when the
        // form is indirect.
        acroFormRef = (PDFRef) formDict.lookupNF(refKey);

        if (acroFormRef != null) {  // indirect
            // Removing it before createObject keeps the key out of acroFormDict, which is written
            // back to the file.
            formDict.remove(refKey);  // remove AcroFormRef before copying the form dictionary.
            // Strings in the form are encrypted with the form object's number and generation.
            ectx = new EncryptionContext(acroForm.getXRef(), acroFormRef.getNum(), acroFormRef.getGen());
        }

        acroFormDict = (ParseObject.ParseDictionary) ParseObject.createObject(formDict);
        
        // lookupNF sees the raw entry, so an indirect XFA is recorded here even though XfaForm
        // below receives the resolved array or stream.
        Object xfaRaw = formDict.lookupNF("/XFA");
        if (xfaRaw instanceof PDFRef) {
            xfaRef = (PDFRef) xfaRaw;
        }
        
        Object xfaResolved = formDict.lookup("/XFA");
        if (xfaResolved instanceof PDFArray || xfaResolved instanceof PDFStream) {
            xfaForm = new XfaForm(this, xfaResolved);
        }
    }

    public Iterable<PdfField> depthIterator(final PdfField.DepthFirstIterator.FieldFilter filter) {
        PdfField.DepthFirstIterator.FieldFilter rootFilter = new PdfField.DepthFirstIterator.FieldFilter() {
            public boolean accept(PdfField field) {
                // The root record is never yielded; a null filter accepts every other field.
                return (field != rootField && (filter == null || filter.accept(field)));
            }
        };

        return new PdfField.DepthFirstIterator(rootField, rootFilter);
    }

    public Iterable<PdfField> requiredUnfilledFields() {
        PdfField.DepthFirstIterator.FieldFilter rootFilter = new PdfField.DepthFirstIterator.FieldFilter() {
            public boolean accept(PdfField field) {
                return field != rootField;
            }
        };
        return new PdfField.RequiredUnfilledIterator(rootField, rootFilter);
    }

    public void registerWidget(PDFRef ref, PdfWidgetAnnot annot) {
        if (widgetLookup == null) {
            widgetLookup = new HashMap<>();
        }

        // Registering the same ref again replaces the earlier entry with a fresh, unconnected one.
        widgetLookup.put(ref.toString(), new RegisteredWidget(annot));
    }

    /**
     * Call only after every page has called registerWidget, so each top-level field can connect
     * against the full set of registered widgets.
     */
    public void finishPageRegistration() {
        // now that all widgets have been registered from pages, connect the form fields.
        for (PdfField.FieldOrWidget formRootField:rootField.kids()) {
            formRootField.getField().connectPageWidgets(this);
        }
    }

    RegisteredWidget lookupWidget(PDFRef ref) {
        RegisteredWidget rw = null;

        if (widgetLookup != null) {
            rw = widgetLookup.get(ref.toString());
            // Returns null when nothing was registered, when the ref is unknown, or when the
            // widget is already connected.
            if (rw != null && rw.isConnected()) {
                rw = null;
            }
        }

        return rw;
    }

    /**
     * To write the XFA datasets packet, call getXfaObjRef, then writeXfaObj,
     * and then write the output of writeFormDictionary or writeDocCatalog,
     * which point the XFA array at a newly allocated datasets ref if needed.
     **/
    public PDFRef getXfaObjRef(AnnotObjWriter.AllocRefCallback allocCallback) {
        PDFRef result = null;  // stays null when there is no XFA form

        freshDatasetsRef = null;  // reset
        
        if (xfaForm != null) {
            // Get the XFA datasets 'packet' ref if present or allocate it if not.
            result = xfaForm.getPacketRef("datasets");
            // With no existing datasets packet a new ref is allocated and remembered, so
            // updateXfaDictionary can point the array's datasets entry at it.
            if (result == null) {
                result = allocCallback.allocRef();
                freshDatasetsRef = result;
            }            
        }
        
        return result;
    }
    
    public byte[] writeXfaObj(PDFRef ref, List<PdfField> dirtyFields) throws Exception {
        byte[] result = null;  // return null if an exception is thrown below

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            if (xfaForm != null) {
                // All fields except the root are passed in; with no XFA form the result is an
                // empty array rather than null.
                xfaForm.write(dos, depthIterator(null), dirtyFields, ref);
            }
            
            result = baos.toByteArray();
        } catch (Exception e) {}
        
        return result;
    }

    // True if the AcroForm has an ref instead of being a direct object.
    public boolean isIndirect() {
        return acroFormRef != null;
    }

    public boolean hasXfa() {
        return xfaForm != null;
    }
    
    public boolean omitXfa() {
        // A form without a root field never omits XFA, whatever the hierarchy check found.
        return rootField != null && hasXfa() && matchedHierarchy == false;
    }
    
    public boolean isXfaIndirect() {
        return xfaRef != null;
    }

    // True if an indirect AcroForm with a direct XFA entry must be rewritten
    // because the XFA header and footer are renamed or the XFA is omitted.
    public boolean needsRewrite() {
        // Only an inline XFA inside an indirect form changes the form object itself when entries
        // are renamed or dropped; an indirect XFA or a direct form is excluded.
        return hasXfa() && !isXfaIndirect() && isIndirect() && (xfaForm.getRenameHeaderFooter() || omitXfa());
    }

    public PDFDict getAcroFormDict() {
        return acroForm;
    }

    public PDFRef getRef() {
        return acroFormRef;
    }

    public byte[] writeFormDictionary() throws IOException {
        ByteArrayOutputStream formStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(formStream);

        // Both branches edit acroFormDict in place, so a removed /XFA stays removed for later
        // writes.
        if (omitXfa()) {
            acroFormDict.removeValue("/XFA");
        } else {
            updateXfaDictionary();
        }
        
        ParseObject.ParseIndirect acroFormRoot = new ParseObject.ParseIndirect(acroFormRef);
        // The form is written as its own indirect object under acroFormRef, encrypted with ectx.
        acroFormRoot.writePdfDefine(dos, ectx, acroFormDict);
        dos.flush();
        return formStream.toByteArray();
    }

    public byte[] writeDocCatalog(PDFRef ref) throws IOException {
        ByteArrayOutputStream formStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(formStream);

        // The catalog at ref is fetched and copied, and the edited form dictionary is then
        // embedded directly as its /AcroForm value.
        PDFDict rootDict = (PDFDict) acroForm.getXRef().fetch(ref);
        ParseObject.ParseDictionary catalog = (ParseObject.ParseDictionary) ParseObject.createObject(rootDict);
        
        if (omitXfa()) {
            acroFormDict.removeValue("/XFA");
        } else {
            updateXfaDictionary();
        }
        
        catalog.setValue("/AcroForm", acroFormDict);
        // Encryption is keyed on the catalog object here, because the form is written inside the
        // catalog rather than as its own object.
        EncryptionContext ec = new EncryptionContext(acroForm.getXRef(), ref.getNum(), ref.getGen());
        ParseObject.ParseIndirect acroFormRoot = new ParseObject.ParseIndirect(ref);
        acroFormRoot.writePdfDefine(dos, ec, catalog);
        dos.flush();
        return formStream.toByteArray();
    }

    private void updateXfaDictionary() {
        int index = 0;
        int formPacketIndex = -1;
        // Only an XFA array is patched; a single stream or a missing entry is left untouched.
        if (!(acroFormDict.getValue("/XFA") instanceof ParseObject.ParseArray)) {
            return;
        }
        ParseObject.ParseArray xfaArray = (ParseObject.ParseArray) acroFormDict.getValue("/XFA");
        
        for (ParseObject xfaEntry:xfaArray) {
            if (xfaEntry instanceof ParseObject.ParseString) {
                ParseObject.ParseString xfaStr = (ParseObject.ParseString) xfaEntry;

                // Matches are rewritten in place, so on a later call the renamed strings no longer
                // match.
                if (xfaStr.equals("preamble")) {
                    xfaStr.setString("xdp:xdp");
                } else if (xfaStr.equals("postamble")) {
                    xfaStr.setString("</xdp:xdp>");
                } else if (xfaStr.equals("form")) {
                    formPacketIndex = index;
                } else if (xfaStr.equals("datasets")) {
                    if (freshDatasetsRef != null) {
                        // Assumes the packet name is directly followed by its indirect stream ref,
                        // which is repointed at the freshly allocated object.
                        ParseObject.ParseIndirect datasetsRef = (ParseObject.ParseIndirect) xfaArray.get(index + 1);
                        
                        datasetsRef.set(freshDatasetsRef.getNum(), freshDatasetsRef.getGen());
                    }
                }
            }
            
            ++index;
        }

        // Removing after the loop avoids changing the array while iterating it. Removing the same
        // index twice drops the "form" name and the entry after it: in [preamble r1 form r2
        // datasets r3 postamble r4], index 2 is removed twice, taking "form" and r2. If "form"
        // occurs more than once, only the last occurrence is removed.
        if (formPacketIndex != -1) {
            xfaArray.remove(formPacketIndex);
            xfaArray.remove(formPacketIndex);
        }
    }

    // sets matchedHierarchy when the AcroForm and XFA form field names match
    private void checkFieldHierarchy() {
        matchedHierarchy = false;

        List<String> fieldNames = new ArrayList<>();
        
        for (PdfField field:new PdfField.DepthFirstIterator(rootField, null)) {
            // Uninitialized fields and push buttons are not compared.
            if (field.getType() != PdfField.TYPE_UNINITIALIZED && field.isPushButton() == false) {
                fieldNames.add(field.fullyQualifiedName());
            }
        }

        // Relies on the iterator yielding the root first and the root passing the type filter
        // above.
        fieldNames.remove(0);  // remove rootField name
        Set<String> xfaNames = new HashSet<>();
        Set<String> xfaUniqueNames = new HashSet<>();
        
        // makeXfaNames fills both sets; the unique set is matched against base names only.
        xfaForm.makeXfaNames(xfaNames, xfaUniqueNames);
        
        // Determine whether every acro names is in xfaNames or xfaUniqueNames.
        for (String acroName:fieldNames) {
            // A name passes if its full path is among the XFA names or its last segment, with any
            // index stripped, is among the unique names; e.g. form1.page1.city[0] can pass through
            // city. The first miss returns with matchedHierarchy still false; if no names remain
            // to compare, it becomes true.
            if (xfaNames.contains(acroName) == false && xfaUniqueNames.contains(extractBasename(acroName)) == false) {  // no match
                return;
            }
        }
        
        matchedHierarchy = true;
    }

    /**
     * Takes the last dot-separated segment and strips a trailing [n] index: "a.b.name[2]" gives
     * "name", "name" stays as is, and a bare "[3]" is unchanged because the pattern needs at least
     * one character before the bracket.
     */
    private static String extractBasename(String name) {
        String lastName;
        String[] parts = name.split("\\.");
        
        if (parts.length > 1) {
            lastName = parts[parts.length - 1];
        } else {
            lastName = name;
        }
        
        Pattern p = Pattern.compile("(.+)\\[[0-9]+\\]$");
        Matcher m = p.matcher(lastName);
        String result;
        
        if (m.matches()) {
            result = m.group(1);
        } else {
            result = lastName;
        }
        
        return result;
    }
}
