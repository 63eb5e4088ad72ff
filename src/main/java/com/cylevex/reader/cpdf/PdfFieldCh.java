/*
 * Reads the values of a choice form field, building on PdfField. An array value becomes a
 * FieldValue of strings, and any other value is passed to the superclass parser. /Opt arrays
 * become one string per option, and the field's type and flags tell whether it shows a dropdown or
 * allows several selections.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFString;

class PdfFieldCh extends PdfField {
    PdfFieldCh(PDFRef pdfRef, int type, PdfField parent) {
        super(pdfRef, type, parent);
    }

    /**
     * Each array element that is a Java String or a PDFString fills its slot. Elements of any
     * other type leave null in that slot.
     */
    FieldValue parseDictionaryValue(Object value) {
        if (value instanceof PDFArray) {
            PDFArray array = (PDFArray) value;
            String[] strings = new String[array.getLength()];

            for (int i = 0; i < strings.length; i++) {
                Object obj = array.get(i);
                if (obj instanceof String)
                    strings[i] = (String) array.get(i);
                else if (obj instanceof PDFString) {
                    strings[i] = ((PDFString) obj).getString();
                }
            }
            return new FieldValue(strings);
        }

        return super.parseDictionaryValue(value);
    }

    /**
     * Returns null for a null or empty array. For an entry that is itself an array, element 1 is
     * used, so [(a) (Shown)] gives "Shown".
     */
    String[] parseOptArray(PDFArray optValue) {
        String[] opts = null;

        // Each /Opt entry is either a PDFString or a PDFArray of PDFStrings
        if (optValue != null && optValue.getLength() != 0) {
            opts = new String[optValue.getLength()];
            for (int j = 0; j < optValue.getLength(); j++) {
                Object optVal = optValue.get(j);
                if (optVal instanceof PDFString) {
                    opts[j] = ((PDFString) optVal).getString();
                } else if (optVal instanceof PDFArray) {
                    // for an array entry, take its second element
                    opts[j] = ((PDFString) ((PDFArray) optVal).get(1))
                            .getString();
                }
            }
        }
        return opts;
    }

    /**
     * Both checks must hold: the field must have the choice type and the combo flag must be set.
     */
    public boolean hasDropDown() {
        return getType() == TYPE_CHOICE
                && flagIsSet(FLAG_COMBO);
    }

    public boolean isMultiSelect() {
        return flagIsSet(FLAG_MULTISELECT);
    }
}
