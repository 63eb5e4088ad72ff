package com.cylevex.reader.cpdf;

import com.cylevex.reader.blocker.CharObj;
import com.cylevex.reader.cpdf.ParseObject.ParseArray;
import com.cylevex.reader.cpdf.ParseObject.ParseDictionary;
import com.cylevex.reader.cpdf.ParseObject.ParseIndirect;
import com.cylevex.reader.cpdf.ParseObject.ParseInteger;
import com.cylevex.reader.cpdf.ParseObject.ParseName;
import com.cylevex.reader.cpdf.ParseObject.ParseStream;
import com.cylevex.reader.cpdf.PdfField.FieldValue;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFString;
import com.cylevex.reader.pdf.XRef;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/** Interactive forms field-widget dictionary.  This class extends the
 normal annotation support to include properties specified with form
 fields, such as calculated, formatting, etc.  Since field widgets
 do not actually represent a form field object, the field is then
 referenced from the field/widget.
*/
public class PdfWidgetAnnot extends PdfAnnot
{
    int widgetType;             // Widget type (Pushbutton, Radiobutton, Checkbox)
    int formatType;             // Field format type (e.g. PhoneNumberField)
    boolean calcAction;         // Specifies field calculation action
    PdfField field;             // Points to the field that the widget belongs to.
    ParseIndirect widgetParent; // Pointer to parent field dictionary (if separate).
    PdfColor fillColor;         // Button fill color, optional (BG)
    String caption;             // Button caption (CA)
    Appearance appear;          // Default appearance reference (AP<</N ref>>)
    DefaultAppearance defaultAppearance; // Parsed default appearance text (DA)
    ParseName appearState;      // Value denoting current appearance state (AS)
    ParseDictionary aaDict;     // Select and Change event actions dict (partial AA)
    WidgetRenderer renderer;    // Renderer for simulating widget appearance on device.
    AnnotAppearanceWriter appearanceWriter; // Annotation appearance stream builder.
    XRef xref;
    PDFRef [] appearanceRefs;   // Object reference for generic text appearance.
    ParseName onState;          // On/off selection name (non-FormatType appearance name).

    /** Construct interactive forms field-widget dictionary. */
    protected PdfWidgetAnnot (int number,
                              PDFDict pdict,
                              PDFRef ref,
                              int cropRotate,
                              int devPage,
                              PdfAnnotList owner) throws Exception
    {
        super(number, pdict, ref, cropRotate, devPage, owner);

        // A formatType of FORMAT_NONE marks "no widget-level format action". getFormatType then
        // defers to the field, and writeDictEntries skips /AA.
        type = WIDGET;  // We initialize 'type' in case encounter subdict.
        xref = pdict.getXRef();
        formatType = PdfField.FORMAT_NONE;
        
        // Runs after the base constructor so that color, rotate and userRect set there can be
        // overridden from /MK.
        parseWidgetEntries(pdict);
    }

    void setField(PdfField field)
    {
        this.field = field;
        
        // Must be called before any method that reads field or renderer. Most of them dereference
        // both without a null check.
        if(field.getType() == PdfField.TYPE_BUTTON) {  // Button field
            renderer = new ButtonRenderer(this);
            appearanceWriter = new AnnotAppearanceWriter(this);
            
            // A caption read from /MK is kept. Only a missing one gets the default glyph.
            if (caption == null) {  // 'AC' key tells button up text, TU key holds tooltip
                if (field.flagIsSet(PdfField.FLAG_RADIOBUTTON))  // Radio
                    caption = "l";  // bullet
                else if(field.flagIsClear(PdfField.FLAG_PUSHBUTTON))  // Checkbox
                    caption = "4";  // checkmark
            }
        } else if(field.getType() == PdfField.TYPE_TEXT) {  // Text field
            renderer = new TextRenderer(this);
            appearanceWriter = new TextAppearanceWriter(this);
        } else if(field.getType() == PdfField.TYPE_CHOICE) {  // Choice field
            renderer = new ChoiceRenderer(this);
            appearanceWriter = new TextAppearanceWriter(this);
        } else {
            renderer = new WidgetRenderer(this);
            appearanceWriter = new AnnotAppearanceWriter(this);
        }
    }

    /** Returns true if the widget is supported by the reader
        and will be enabled for editing.  Various flags or general
        contraints can make an otherwise supported widget type
        unsupported. */
    public boolean isSupported()
    {
        boolean supported = false;

        // A null field, or any of these field or annotation flags, makes the widget unsupported
        // regardless of field type.
        if(field != null &&
           !field.flagIsSet(PdfField.FLAG_READONLY) &&
           (flags & FLAGS_HIDDEN) == 0 &&
           !field.flagIsSet(PdfField.FLAG_FILESELECT) &&
           !field.flagIsSet(PdfField.FLAG_PASSWORD)) {
            // Text and choice fields are supported. Buttons are supported only when the push button
            // flag is clear.
            if (field.getType() == PdfField.TYPE_TEXT ||
                field.getType() == PdfField.TYPE_CHOICE) {
                supported = true;
            } else if(field.getType() == PdfField.TYPE_BUTTON) {
                // Push buttons are not supported.
                if(field.flagIsClear(PdfField.FLAG_PUSHBUTTON))
                    supported = true;
            }
        }

        return supported;
    }

    public boolean isFormField()
    {
        return true;
    }

    public boolean isTextField()
    {
        return field != null && field.getType() == PdfField.TYPE_TEXT;
    }

    /** True if the field should be calculated rather than being edited
        and displayed at its stored value.  When no field is attached,
        the widget's own calculate action ('AA' dictionary) decides.
    */
    public boolean isCalculatedField()
    {
        PdfField f = getField();

        return f != null ? f.isCalculatedField() : calcAction;
    }

    public PdfField getField()
    {
        return field;
    }

    protected int getSubtype(int type)
    {
        return SUBTYPE_WIDGET;
    }

    /** Return the name of this annotation type. */
    protected String getSubtypeName()
    {
        return "Widget";
    }

    public int getWidgetType()
    {
        return widgetType;
    }

    public int getFormatType()
    {
        // Uses the widget's own format type if it has one, else the field's, else FORMAT_DEFAULT
        // when no field is attached.
        return formatType != PdfField.FORMAT_NONE ? formatType : (field != null ? field.getFormatType() : PdfField.FORMAT_DEFAULT);
    }

    public WidgetRenderer getRenderer()
    {
        return renderer;
    }

    /** Returns the single device rectangle of the widget. */
    public Vector<XYRect> getDevRects()
    {
        // A widget always has exactly one device rectangle.
        Vector<XYRect> v = new Vector<XYRect>(1);
        v.addElement(getDevRect());
        return v;
    }

    /** Returns a copy of the user space rectangle. */
    public XYRect getUserRect()
    {
        // A copy, so callers cannot change userRect.
        return new XYRect(userRect);
    }

    public PdfColor getFillColor()
    {
        return fillColor;
    }

    protected PdfColor getTextColor()
    {
        PdfColor color = null;
        
        if(defaultAppearance != null) 
            color = defaultAppearance.getTextColor();

        if(color == null) {
            // The field's default appearance is the fallback. field must already be set here.
            DefaultAppearance da = field.getDefaultAppearance();

            if(da != null)
                color = da.getTextColor();
        }
            
        // Falls back to PdfColor(0) so callers never receive null.
        return color == null ? new PdfColor (0) : color;
    }

    String getFontName()
    {
        String fontName = null;

        if(defaultAppearance != null) 
            fontName = defaultAppearance.getFontName();

        if(fontName == null) {
            DefaultAppearance da = field.getDefaultAppearance();

            if(da != null)
                fontName = da.getFontName();
        }

        // Used when neither the widget nor the field gives a font in /DA.
        if(fontName == null)
            fontName = "Helv";  // Acrobat default font name.

        return fontName;
    }

    /** Get the default font size for this field. */
    protected float getFontSize()
    {
        Float fontSize = null;

        if(defaultAppearance != null) {
            fontSize = defaultAppearance.getFontSize ();
        }
        if (fontSize == null) {
            DefaultAppearance da = field.getDefaultAppearance();
        
            if(da != null)
                fontSize = da.getFontSize();
        }
        
        // Return a zero for font size when we can't find any.  This will trigger
        // auto sizing of the text to fit the rectangle.
        return fontSize != null ? fontSize.floatValue() : 0.0f;
    }

    /** True when auto fit of text into the widget rectangle should be used. */
    public boolean isAutoFontSizing()
    {
        return getFontSize() == 0.0f;
    }

    protected int getLeading()
    {
        Integer leading = null;
        
        if(defaultAppearance != null) 
            leading = defaultAppearance.getLeading();
        
        if(leading == null) {
            DefaultAppearance da = field.getDefaultAppearance();
        
            if(da != null) 
                leading = da.getLeading();
        }
    
        // 0 means no leading. createTextAppearance then omits the TL operator.
        return leading != null ? leading.intValue() : 0;
    }

    /** Returns true if the given text input will be accepted by the widget.  This method
        can be called prior to passing the text to the textHandler method to insure that
        only acceptable text is processed.  Handles the case where no font size is specified,
        and there is no stored value.
    */
    public boolean allowTextInput(String text)
    {
        boolean allowed = true;
        
        // isSupported runs first, which also guarantees a non-null field for the tests below.
        if(!isSupported()) 
            allowed = false;
        else if(isAutoFontSizing() || text.length() == 0) 
            allowed = true;
        else if(field.getType() != PdfField.TYPE_TEXT || field.flagIsClear (PdfField.FLAG_DONOTSCROLL))  // Only non-scrolling text fields are limited
            allowed = true;
        else {  // Force font size computation to test if there is room to add all the text
            // The last render object is taken to be the trailing text line. If it is not a
            // TextObj, the input is allowed.
            int size = renderObjs.size();
            
            if(size > 0) {
                // The cast holds because isSupported passed and the type is text, for which setField
                // installs a TextRenderer.
                TextRenderer textRenderer = (TextRenderer) renderer;
                XYRect textR = textRenderer.getTextRect();
                Object obj = renderObjs.elementAt(size - 1);

                if(obj instanceof TextObj) {
                    TextObj textObj = (TextObj) obj;
                    int textWidth = (int) textRenderer.font.getTextWidth (text);
                    
                    if(field.flagIsSet(PdfField.FLAG_MULTILINE)) {  // Multiline
                        // The loop adds one line per full text-rectangle width the input spans.
                        // For example, input 250 wide in a 100-wide rectangle adds two lines (250,
                        // then 150, leaving 50).
                        int maxY = textR.y + (textR.height - 1); // Maximum vertical pixel that can be used.
                        int lineSpacing = textRenderer.getLineSpacing ();
                        // Normalize the bottom pixel of the last line to one line above the
                        // last based on the insertion text height.
                        int y2 = textObj.userBBox.y + (textObj.userBBox.height - 1);
                        // Accumulate lines for any needed word wrap of the input text.
                        for(; textWidth > textR.width; textWidth -= textR.width)
                            y2 += lineSpacing;
                        // Special case when a newline is the last input character.
                        boolean startOfTextLine = false;
                        Vector<CharObj> charObjs = textRenderer.getCharObjs ();
                        if(charObjs.size() > 0) {
                            // A trailing newline means the input starts a fresh line, one line
                            // spacing lower.
                            CharObj chObj = charObjs.lastElement();
                            if(chObj.unicodeValue == '\n') {
                                startOfTextLine = true;
                                y2 += lineSpacing;
                            }
                        }
                        // Check vertical offset
                        if(y2 >= maxY)
                            allowed = false;
                        else if(y2 + lineSpacing >= maxY) {  // Check horizontal offset.
                            // Last line test.
                            if(text.indexOf ('\n') != -1) {
                                allowed = false;    // No CR or LF when last line.
                            } else if(startOfTextLine) { // Beginning of a new line
                                if(textWidth > textR.width) 
                                  allowed = false;
                            } else if(textObj.userBBox.x + (textObj.userBBox.width - 1) + textWidth >= textR.x + (textR.width - 1)) 
                                allowed = false;
                        }
                    } else if(textObj.userBBox.x + textObj.userBBox.width + textWidth + 5 >= textR.x + textR.width) {
                        // Single line but computed string width requires at least a single pixel of unused space 
                        // surrounding the text.
                        allowed = false;
                    }
                }
            } else {
                // Case for multiline text field with no existing text.
                if(field.flagIsSet(PdfField.FLAG_MULTILINE) && text.indexOf ('\n') != -1) {
                    // With no existing text, input containing a newline needs room for two lines
                    // of the font height.
                    TextRenderer textRenderer = (TextRenderer) renderer;
                    XYRect textR = textRenderer.getTextRect();
                    if(textRenderer.getFontHeight() * 2 >= textR.height) 
                        allowed = false;
                }
            }
        }
        return allowed;
    }

    /** Method to generate the displayed text string for the field. */
    public String getDisplayText()
    {
        // Buttons return the caption for the "on" state.
        // Text fields return the expected string for display.
        // Combo boxes return the display string of the current selection.
        // List boxes return a string will all the selection strings separated by new lines.
        
        String items = null;

        // Note: Use the field value as the initial source of the display string
        // and not just assume the appearance state (AS) value.  This latter value
        // is really only used when the field is not set.   Use the appearanceState
        // reference for selecting from the AP subobject state values.
        if (field.getType() == PdfField.TYPE_BUTTON) {
            FieldValue fv = field.getValue ();
            // The caption is shown only when the field value selects this widget's on-state, or is
            // not a name. Empty strings and the radio bullet caption are excluded.
            if(caption != null && fv != null &&
               // Test for the widget indicating this state
               (!fv.isName()        // Non-name field value
                // or matching field value (is either radio ref. or use on-state in checkbox)
                || onState != null && fv.getName().equals(onState.getName())) &&
               // Don't use empty string for On state of checkbox fields (this is a no-no)
                (!fv.isString() || fv.getString().length() != 0) 
               // Force text value for radio field caption (ignore stored value).
                && !(field.isRadioButton() && caption.equals("l")) && !caption.equals("8")
               ) {
                items = caption;    // E.g., caption == "l" (Bullet WingDings) or "4" (Checkmark WingDings)
            }
        } else if(field.getType() == PdfField.TYPE_TEXT) {
            FieldValue fv = field.getValue();
            if(fv != null && fv.isString()) {
                items = fv.getString();
                if (field.flagIsSet(PdfField.FLAG_PASSWORD))  // Password
                    items = items.replaceAll(".", "*"); // Convert every character to asterisk
            }
        } else if(field.getType() == PdfField.TYPE_CHOICE) {
            if (field.hasDropDown()) {
                FieldValue fv = field.getValue();
                if(fv != null) {
                    String text = null;
                    if (fv.isName()) {
                        ParseName name = fv.getName();
                        text = name.getName();
                    } else if(fv.isString()) 
                        text = fv.getString(); 
                    if (text != null) {
                        Object [] options = field.getOptArray();
                        Object [] optExports = field.getOptExport();
                        // Without options or export values, or with a null first export value, the
                        // stored value is shown as is.
                        if (options == null || optExports == null || optExports[0] == null) 
                            items = text;   // Use the selected field value.
                        else {
                            int index = 0;
                            // index advances with i and stops at the match. If nothing matches it
                            // ends at optExports.length and items stays null. For exports
                            // {"a","b"} and value "b", options[1] is shown.
                            for (int i = 0, len = optExports.length; i < len; i++, index++) {
                                Object obj = optExports[i];
                                if(obj != null) 
                                    if(((String)obj).equals(text))
                                        break;
                            }
                            if(index < optExports.length) 
                                items = (String)options[index];
                        }
                    }
                }
            } else {
                // All the array values are displayed in a box, so concatenate the string. 
                Object [] options = field.getOptArray();
                // Non-string entries are skipped. An empty option array yields an empty string
                // rather than null.
                if(options != null) {
                    items = new String();
                    int count = 0;
                    for (int i = 0, len = options.length; i < len; i++) {
                        Object obj = options[i];
                        if(obj instanceof String) {
                            if(count++ > 0) 
                                items += "\n";
                            items += (String) obj;
                        }
                    }
                }
            }
        }
        return items;
    }

    /** Return the appearance on-state, if applicable. */
    public ParseName getAppearanceText()
    {
        return onState;
    }

    /** Return the number of appearance references when this is a text based field. */
    public int getNumAppearanceRefs()
    {
        // Returns 1 under exactly the condition for which TextAppearanceWriter writes a generated
        // /AP using appearanceRefs[0]. Keep the two tests in step, or that index will be missing.
        if((field.getType() == PdfField.TYPE_TEXT || field.getType() == PdfField.TYPE_CHOICE) &&
           appear == null) {
           FieldValue fv = field.getValue();
           if(fv != null && (fv.isString() || fv.isDirty()))
               return 1;
        }

        return 0;
    }

    /** Set the new appearance references from the cfm document to associate this annot with
        the objects that will be created when flattening this document. */
    public void setAppearanceRefs(PDFRef [] refs)
    {
        // A null or empty array is ignored and the previous references are kept.
        if(refs != null && refs.length != 0) 
            appearanceRefs = refs;   // Attach new ref(s) to this annotation.
    }

    public PDFRef [] getAppearanceRefs()
    {
        return appearanceRefs;
    }

    /** Write the appearance stream object of this widget.  The object is always written
        for the first appearance reference.
    */
    public byte [] writeSubObject(int index) throws Exception
    {
        // The index argument is ignored. The object is always written under appearanceRefs[0], so
        // setAppearanceRefs must have supplied at least one reference first.
        PDFRef ref = appearanceRefs[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        dos.writeBytes(String.format("%d %d obj\n", ref.getNum(), ref.getGen()));
        dos.writeBytes("<<");

        dos.writeBytes("/Type/XObject");
        dos.writeBytes("/Subtype/Form");
        dos.writeBytes("/FormType 1");  // Appearance stream (form type 1), not action stream (form type 0)
        dos.writeBytes("/Matrix");
        // Rotated widgets get a rotating matrix: [0,1,-1,0,w,0] for 90 degrees and
        // [0,-1,1,0,0,h] for 270 degrees; otherwise the identity matrix is used.
        if(rotate == 90) {
            dos.writeBytes("[0.0 1.0 -1.0 0.0 ");
            dos.writeBytes(intToFloatString(userRect.width, 4, 100));
            dos.writeBytes(" 0.0]");
        } else if(rotate == 270 || rotate == -90) {
            dos.writeBytes("[0.0 -1.0 1.0 0.0 0.0 ");
            dos.writeBytes(intToFloatString(userRect.height, 4, 100));
            dos.writeBytes("]");
        } else {
            dos.writeBytes("[1.0 0.0 0.0 1.0 0.0 0.0]");
        }
        dos.writeBytes("/Resources ");

        // Create font and procset resources as needed by the renderer.
        ParseDictionary apDictRsrcs = new ParseDictionary (null);   
        String fontName = "Helv";
        DefaultAppearance da = field.getDefaultAppearance();
        
        if(da != null) 
            fontName = da.getFontName();
        // Search the forms dictionary for font resources that we can use and add it
        // to our local resources dictionary.
        ParseIndirect fontRsrcs = findFormFontResource(fontName);
        if(fontRsrcs != null) {
            ParseDictionary fontDict = new ParseDictionary (null);
            fontDict.setValue("/" + fontName,  fontRsrcs);
            apDictRsrcs.setValue("/Font",  fontDict);
        }
        ParseArray procSet = (ParseArray) apDictRsrcs.getValue ("/ProcSet");
        if(procSet == null) {
            ParseObject [] objArray = new ParseObject [2];
            objArray[0] = new ParseName ("/" + "PDF");
            objArray[1] = new ParseName ("/" + "Text");
            apDictRsrcs.setValue ("/ProcSet", new ParseArray (objArray));
        } else if(!nameArrayContains(procSet, "Text")) 
            procSet.addChild(null, new ParseName ("/" + "Text"));
        // Write out the new resources dictionary.
        apDictRsrcs.writePdf(dos, null);

        // Watch out for slight differences in meaning of /BBox and /Rotate.  These dimensions are assumed here to
        // be the rotated dimensions of the normal unrotated box.
        XYRect r;
        // For 90 and 270 degrees the box swaps width and height, so the content lies in the
        // unrotated frame. A 200 by 50 rectangle gets a 50 by 200 box, which the matrix above
        // turns back.
        if(rotate == 90 || rotate == 270 || rotate == -90)
            r = new XYRect (0, 0, userRect.height, userRect.width);
        else
            r = new XYRect (0, 0, userRect.width, userRect.height);
        writeRect(dos, "/BBox", r);

        // Use the compression filter for the appearance stream to save space and time.
        dos.writeBytes("/Filter/FlateDecode");

        // /Length entry in form deferred until after the stream is flushed.
        ByteArrayOutputStream apByteStr = new ByteArrayOutputStream();
        DataOutputStream apDataStr = new DataOutputStream(apByteStr);
        
        renderer.renderAppearanceStream(apDataStr);
        apDataStr.flush();
        apDataStr.close();

        byte [] apStr = apByteStr.toByteArray();
        
        if(apStr == null) 
            apStr = new byte [0];

        // The stream is deflated, then encrypted with this object's own number and generation.
        // /Length is written only after both steps, because it must count the final bytes.
        byte [] stream = PdfUtils.deflate(apStr);

        if(xref.isEncrypted ())
            stream = xref.encryptData(stream, ref.getNum(), ref.getGen());

        dos.writeBytes("/Length ");
        dos.writeBytes(Integer.toString(stream.length));
        dos.writeBytes(">>\n");

        dos.writeBytes("stream\n");
        dos.write(stream);
        dos.write ((int)'\n');
        dos.writeBytes("endstream\n");

        dos.writeBytes("endobj\n");

        dos.flush();
        dos.close();
        baos.flush();
        baos.close();

        return baos.toByteArray();
    }

    /** Return any pre-existing objects referenced directly by this subtype annotation that
        need to be modified when flattening. These refs should be immediately after the appearanceRef
        values in the array returned by the getAppearanceRefs() method. */
    public PDFRef [] getModifiedRefs()
    {
        PDFRef [] result = null;
        
        // This test must match the one used by replaceStreamAppearanceObject. Index 0 of
        // writeModifiedObject rewrites the object named by result[0].
        if((field.getType() == PdfField.TYPE_TEXT || field.getType() == PdfField.TYPE_CHOICE) &&    // Text or choice
           appear != null) {  // Field references an appearance stream to modify
           FieldValue fv = field.getValue();
           if(fv != null && (fv.isString() || fv.isDirty())) {
               result = new PDFRef [1];
               Object pdfObj = appear.getNormal().getXpdfObj();
               // With a state dictionary, the first value in iteration order is taken and must be
               // a reference. replaceStreamAppearanceObject picks the same entry.
               if(pdfObj instanceof PDFDict) {  // Select the first object from the dict
                   PDFDict dict = (PDFDict) pdfObj;
                   if(dict.size() > 0) 
                       result[0] = (PDFRef) dict.values().iterator().next();
               } else if(pdfObj instanceof PDFRef) 
                   result[0] = (PDFRef) pdfObj;
           }
        }
        return result;
    }

    /** Override the base object writer to support widget control of appearance object.
        Index 0 is the replaced normal appearance stream; other indexes are handled by
        the base class.
    */
    public byte [] writeModifiedObject(int index) throws Exception
    {
        byte [] bytes;

        if(index == 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Only index 0 is the replaced appearance stream. Other indexes go to the base class.
            replaceStreamAppearanceObject(dos);
            dos.flush();
            bytes = baos.toByteArray();
        } else 
            bytes = super.writeModifiedObject(index);

        return bytes;
    }

    public void createRenderObjs()
    {
        // Draws only when something would be visible: a border with a valid color, a valid fill,
        // or a field value. fillColor is never null here because parseWidgetEntries defaults it.
        if(isSupported() && 
           ((borderWidth != 0 && color.isValid()) ||
            fillColor.isValid () ||
            field.getValue() != null)                        
           )
            super.createRenderObjs();  // Render in standard way.
    }
    
    /** Generate the set of text rendering objects for the display rectangle. */
    public Vector<RenderObj> createRenderObjs(XYRect devR, int rectIndex, boolean readMode)
    {
        // Delegates to the renderer chosen in setField, so setField must have run.
        return renderer.renderToObjects(devR, rectIndex, readMode);
    }

    /** Create a scalar rect based on the given annotation dictionary. */
    protected XYRect parseRect(PDFDict dict, String keyword) throws Exception
    {
        XYRect r = super.parseRect (dict, keyword);
    
        // Field widget rectangles are not allowed to scale.  This allows the
        // screen location of the field to remain the same across documents.
        return makeScalarRect (r);
    }

    /** Parse the dictionary entries specific to form field-widget objects. */
    protected void parseWidgetEntries(PDFDict pdict)
    {
        Object apObj = pdict.lookup("/AP");
        if(apObj instanceof PDFDict) {
            appear = new Appearance ((PDFDict) apObj);
            // An /AP without a normal appearance is dropped. Later code calls appear.getNormal()
            // without a null check.
            if (appear.getNormal () == null) {  // Reject invalid appearance references.
                appear = null;
            }
        }
    
        // Parse the appearance (MK) dictionary.
        Object mkObj = pdict.lookup("/MK");
        if(mkObj instanceof PDFDict) {
            PDFDict subDict = (PDFDict)mkObj;
            color = parseColor(subDict, "/BC");     // Border color
            fillColor = parseColor(subDict, "/BG"); // Background color
            Object captionObj = subDict.lookup("/CA"); // Button caption (text)
            if (captionObj instanceof PDFString)
                caption = ((PDFString)captionObj).getString();
            Object rObj = subDict.lookup("/R"); 
            if (rObj instanceof Integer)
                rotate = ((Integer) rObj).intValue();
        }
        // Provide defaults for any missing colors.
        if(color == null) 
            color = new PdfColor (0);
    
        if(fillColor == null) 
            fillColor = new PdfColor(0);

        // Parse default text appearance.
        Object daObj = pdict.lookup("/DA");
        if (daObj instanceof PDFString) {
            String defTextAppearance = ((PDFString)daObj).getString();
            defaultAppearance = new DefaultAppearance();
            defaultAppearance.parse(defTextAppearance);
        }

        Object asObj = pdict.lookup("/AS"); // current appearance state   
        if (asObj instanceof String)
            appearState = new ParseName (asObj);

        // Parse the partial list of additional actions (AA)
        Object aaObj = pdict.lookup("/AA");
        if(aaObj instanceof PDFDict) {
            aaDict = (ParseDictionary) ParseObject.createObject(aaObj);
            String jsFunc = PdfField.parseFormatAction((PDFDict) aaObj);
            if(jsFunc != null && jsFunc.length() > 0) 
                formatType = PdfField.parseFormatType (jsFunc);
            jsFunc = PdfField.parseCalculateAction((PDFDict) aaObj);
            if(jsFunc != null && jsFunc.length() > 0) 
                calcAction = PdfField.parseCalculation(jsFunc);
        }

        // lookupNF keeps /Parent as a reference rather than the resolved dictionary, so it can be
        // written back as a reference.
        Object parentObj = pdict.lookupNF("/Parent"); // parent indirect ref
        if (parentObj instanceof PDFRef) 
            widgetParent = new ParseIndirect((PDFRef) parentObj);
    
        // Must follow the /AP parse above, since it returns at once when appear is null.
        parseAppearanceOnState(pdict);
    }

    /** Replace the existing normal (N) appearance stream of the widget with a newly
        rendered one and write the resulting object to the given stream.
        */
    private void replaceStreamAppearanceObject(DataOutputStream dos) throws Exception
    {
        // Get the original stream appearance object.
        PDFRef normalRef = null;
        
        // The same entry chosen by getModifiedRefs, so the rewritten stream keeps that object's
        // number and generation.
        Object pdfObj = appear.getNormal().getXpdfObj();
        if(pdfObj instanceof PDFDict) 
            normalRef = (PDFRef) ((PDFDict) pdfObj).values().iterator().next();
        else if(pdfObj instanceof PDFRef) 
            normalRef = (PDFRef) pdfObj;
        
        Object streamObj = appear.getAppearanceDictionary().getXRef().fetch(normalRef);
        ParseStream apStream = (ParseStream) ParseObject.createObject(streamObj);
        
        ByteArrayOutputStream apByteStr = new ByteArrayOutputStream();
        DataOutputStream apDataStr = new DataOutputStream(apByteStr);
        WidgetRenderer.RenderAppearanceResult appearResult = renderer.renderAppearanceStream(apDataStr);
        apDataStr.flush();
        apDataStr.close();
        
        byte [] apStr = apByteStr.toByteArray();
        if(apStr == null) 
            apStr = new byte [0];
        byte [] streamData = PdfUtils.deflate(apStr); 
        // The new data is deflated, so /Filter and /Length are overwritten to describe it rather
        // than the original encoding.
        apStream.setData (streamData);

        // Replace the properties of the original value based on the values indicated above.
        ParseDictionary apDict = apStream.getDictionary();
        apDict.setValue("/Filter", new ParseName("/FlateDecode"));
        apDict.setValue("/Length", new ParseInteger(streamData.length));

        // Get the original resources dictionary into which we'll add the font and procset resources
        ParseObject pobj = apDict.getValue("/Resources");
        ParseDictionary apDictRsrcs = null;
        // An indirect resources entry is fetched and copied into a new dictionary. A missing one
        // is replaced with an empty dictionary.
        if(pobj instanceof ParseDictionary ) 
            apDictRsrcs = (ParseDictionary) pobj;
        else if(pobj != null) {
            // Get the pdf dict from retrieved object and create a parse dictionary from it
            Object resourcesObj = appear.getAppearanceDictionary().getXRef().fetch((PDFRef)pobj.getXpdfObj());
            apDictRsrcs = new ParseDictionary (resourcesObj);
        }

        if (apDictRsrcs == null)
            apDictRsrcs = new ParseDictionary (null);

        // Search the forms dictionary for font resources that we can use and add it to the appearance
        // resources
        ParseIndirect fontRsrcs = findFormFontResource(appearResult.fontName);
        if(fontRsrcs != null) {
            ParseDictionary fontDict = new ParseDictionary (null);
            fontDict.setValue("/" + appearResult.fontName,  fontRsrcs);
            // Replaces any existing /Font entry with a dictionary holding only the font the
            // renderer used.
            apDictRsrcs.setValue("/Font",  fontDict);
        }

        ParseArray procSet = (ParseArray) apDictRsrcs.getValue("/ProcSet");
        if(procSet == null) {
            ParseObject [] objArray = {new ParseName ("/" + "PDF"), new ParseName ("/" + "Text")};
            apDictRsrcs.setValue("/ProcSet", new ParseArray (objArray));
        } else if(!nameArrayContains(procSet, "Text")) 
            procSet.addChild(null, new ParseName("/" + "Text"));

        // Write the object file just like the unmodified model.
        EncryptionContext ec = new EncryptionContext(ectx.getXRef(), normalRef.getNum(), normalRef.getGen());
        ParseIndirect pi = new ParseIndirect(normalRef);
        pi.writePdfDefine(dos, ec, apStream);
    }

    /** Return true if the name array contains the name argument. */
    private boolean nameArrayContains(ParseArray array, String name)
    {
        boolean found = false;
        
        if (array != null && array.size() > 0 && name != null && name.length() > 0) {
            // Every element is cast to ParseName, so any other element type in the array throws.
            for (Iterator<ParseObject> iterator = array.iterator(); iterator.hasNext(); )
                if(((ParseName) iterator.next()).getString().equals(name)) {
                    found = true;
                    break;
                }
        }
        return found;
    }

    /** Method to extract the specified font resource from the form's font resources
        dictionary, fetching that dictionary if it is referenced indirectly.
    */
    protected ParseIndirect findFormFontResource(String fontName)
    {
        ParseIndirect result = null;
        
        // Returns null when the form has no resources, no /Font entry, or no entry for this font
        // name.
        ParseDictionary formResources = field.getFormResources();
        
        if(formResources != null) {
            ParseDictionary fontResources = null;
            ParseObject obj = formResources.getValue("/Font");
            if(obj != null) {
                if(obj instanceof ParseIndirect) {
                    // Use the xpdf fetch mechanism to retrieve the font resources dictionary.
                    PDFRef ref = (PDFRef)obj.getXpdfObj();
                
                    PDFDict dictObj = (PDFDict)formResources.getXpdfObj();
                    Object fetched = dictObj.getXRef().fetch(ref);
                    // An indirect /Font entry is resolved through the XRef, and only a dictionary
                    // result is used.
                    if (fetched != null && fetched instanceof PDFDict) 
                        fontResources = new ParseDictionary(fetched);
                } else if (obj instanceof ParseDictionary) 
                    fontResources = (ParseDictionary)obj;
            }
            
            if(fontResources != null) {
                // Build the object reference for this font resource (if possible).
                result = (ParseIndirect)fontResources.getValue("/" + fontName);
            }
        }
        return result;
    }

    /** Override the parent class to write out the appearance reference entries if the
        field is modified. */
    protected void writeDictEntries(DataOutputStream dos) throws Exception
    {
        super.writeDictEntries(dos);
        writeBorderEntries(dos);

        // Write state of the appearance entries.
        if(appearanceWriter != null) 
           appearanceWriter.writeAnnotAppearance(dos);

        // Write border and background color knowledge for the widget.
        dos.writeBytes("/MK <<");
        writeMKEntries(dos);
        dos.writeBytes(">> ");

        // A merged field writes its own field dictionary here, which takes the place of the
        // widget's /DA.
        if(field != null && field.isMerged()) 
            field.writeFieldDictionary(dos);
        else if(defaultAppearance != null){ // Write out the default appearance tags entry.
            dos.writeBytes("/DA");
            ectx.writePdfString(createTextAppearance(), dos);
        }
        // Write out the additional action object if we have a writable format reference.
        if(formatType != PdfField.FORMAT_NONE && aaDict != null) {
            dos.writeBytes("/AA");
            aaDict.writePdf(dos, ectx);
        }
        // Merged field and widget share one dictionary, so a separate /Parent would be wrong
        // there.
        if(widgetParent != null && !field.isMerged())  {
            dos.writeBytes("/Parent ");
            widgetParent.writePdf(dos, null);   // Only written when not merged.
        }
    }


    /** Write out the border width and style from annotation so that it outputs correctly into dict <br><br> */
    private void writeBorderEntries(DataOutputStream dos) throws Exception
    {
        // Width 1 and the solid style are the defaults and are left out. Width 2 with the solid
        // style writes only /W inside /BS.
        if (borderWidth == 1.0f && borderStyle == BS_SOLID) 
            return; // Nothing to write
        
        dos.writeBytes("/BS<<");
        if (borderWidth != 1.0f) {
            dos.writeBytes("/W ");
            dos.writeBytes(fltToNumberString(borderWidth, 3));
        }
        if (borderStyle != BS_SOLID) {
            dos.writeBytes("/S");
            dos.writeBytes(getBorderStyleName());
        }
        dos.writeBytes(">>");
    }

    private String getBorderStyleName()
    {
        // Any unrecognised style value is written as solid (/S).
        return  borderStyle == BS_BEVELED ? "/B" :
            borderStyle == BS_INSET ? "/I" :
            borderStyle == BS_UNDERLINE ? "/U" :
            borderStyle == BS_DASHED ? "/D" :
            /* fall through */ "/S";
    }

    /** Create a text data string that contains the field DA entry based
       the details known a given widget.   <br><br> */
    private String createTextAppearance()
    {
        StringBuffer sb = new StringBuffer ();

        sb.append(PdfUtils.formatColorOp(getTextColor (), false));
        int leading = getLeading ();
        // Leading is kept in hundredths. 1200 is written as " 12.0 TL".
        if(leading != 0) {
            sb.append(' ');
            sb.append(leading / 100.0f);
            sb.append (" TL");
        }

        sb.append(" /");
        sb.append(renderer.getFontRsrcName());
        sb.append(' ');
        // A font size of 0 is written unchanged, asking the viewer to auto-size the text.
        sb.append(fltToNumberString(getFontSize (), 2));
        sb.append (" Tf");

        return sb.toString();
    }

    /** Placeholder for creating an appearance stream; returns an empty string. */
    private String createAppearanceStream()
    {
        return "";
    }

    /** Write the action button color properties the dictionary stream. <br><br> */
    private void writeMKEntries(DataOutputStream dos) throws IOException
    {
        if(color.isValid())
            dos.writeBytes(String.format("/BC %s", color.toPDFString ()));
        if(fillColor.isValid())
            dos.writeBytes(String.format("/BG %s ", fillColor.toPDFString())); 
        if(caption != null && caption.length() > 0) {
            dos.writeBytes("/CA");
            ectx.writePdfString(caption, dos);
        }
        // Rotation is written only when nonzero, matching the identity-matrix case in
        // writeSubObject.
        if(rotate != 0) 
            dos.writeBytes(String.format("/R %d ", rotate));
    }

    /** Parse the structure of the appearance dictionary.  The first entry
        of the normal (N) appearance dictionary that is not "Off" becomes
        the on-state name.
    */
    protected void parseAppearanceOnState(PDFDict dict) 
    {
        if(appear == null) 
            return;

        // Already been parsed, and the new object uses a dictionary view of the AP.
        ParseObject apObj = appear.getNormal ();
        // Dictionary keys here carry no leading slash, so the test is against "Off". The xpdf path
        // below compares with "/Off".
        if(apObj instanceof ParseDictionary) {
            for(Iterator<String> iterator=((ParseDictionary) apObj).keys().iterator();iterator.hasNext();) {
                String key = iterator.next();
                // The first key that is not Off becomes the on-state. With several such keys,
                // iteration order decides.
                if(!key.equals("Off")) {
                    onState = new ParseName(key);
                    break;
                }
            }
            return;
        }

        // Fall back to parsing the AP entry from the xpdf dictionary.
        PDFDict appearDict = null;
        Object obj = dict.lookup("/AP");
        if(obj instanceof PDFDict) {
            Object normalObj = ((PDFDict) obj).lookup("/N");
            if(normalObj instanceof PDFDict) 
                appearDict = (PDFDict) normalObj;
            else if(normalObj instanceof PDFRef) 
                appearDict = (PDFDict) xref.fetch((PDFRef) normalObj);
            // Search through the dictionary until we find the first non-off object
            if(appearDict != null) {
                for(Iterator iterator=appearDict.keySet().iterator();iterator.hasNext();) {
                    String key = (String)iterator.next();
                    if(!key.equals("/Off")) {
                        onState = new ParseName (key);
                        break;
                    }
                }
            }
        }
    }

    /** Internal class to represent the writer for a given field/widget appearance type.
     * For this base representation the standardized approach for appearance streams
     * works well. */
    private class AnnotAppearanceWriter
    {
        PdfWidgetAnnot widget;
    
        AnnotAppearanceWriter (PdfWidgetAnnot w)
        {
            widget = w;
        }

        void writeAnnotAppearance (DataOutputStream dos) throws Exception
        {
            if(widget.appear != null) {
                dos.writeBytes("/AP");
                widget.appear.writePdf(dos, widget.getEctx());
            }
            FieldValue fv = widget.field.getValue();
            if(fv != null && fv.isName()) {
                dos.writeBytes("/AS ");
                ParseName nameValue = fv.getName();
                // A name value is written as /AS only when it equals this widget's on-state. Other
                // widgets of the same field get /Off.
                if(nameValue.equals (widget.getAppearanceText ()))
                    nameValue.writePdf(dos, null);
                else     // Value of the field is "Off"            
                    new ParseName ("/Off").writePdf(dos, null);
            } else if (widget.appearState != null) {
                dos.writeBytes("/AS ");
                widget.appearState.writePdf(dos, null);
            }
        }
    }

    /** Internal class to represent the writer for the text field appearance type. */
    private class TextAppearanceWriter extends AnnotAppearanceWriter
    {
        TextAppearanceWriter (PdfWidgetAnnot w)
        {
            super (w);
        }

        void writeAnnotAppearance (DataOutputStream dos) throws Exception
        {
            if(widget.appear != null) {
                dos.writeBytes("/AP");
                widget.appear.writePdf(dos, widget.getEctx ());
            } else {
                // Text fields are generally lacking entries for appearances, so
                // we need to create some here.
                FieldValue fv = PdfWidgetAnnot.this.field.getValue();
                // Same condition as getNumAppearanceRefs, which guarantees appearanceRefs[0] was
                // requested for this widget.
                if(fv != null && (fv.isString() || fv.isDirty())) {
                    if (widget.appear == null) {  // No existing AP dict.
                        dos.writeBytes("/AP");
                        Appearance vtAppear = new VartextAppearance (appearanceRefs[0]);
                        vtAppear.writePdf(dos, widget.getEctx());
                    }
                }
            }
        }

        private class VartextAppearance extends Appearance
        {
            VartextAppearance (PDFRef apRef)
            {
                // No dictionary is parsed. The normal appearance points straight at the reference
                // set by setAppearanceRefs.
                super (null);

                // Create an indirect ref directly from the workspace reference.
                normal = new ParseIndirect (apRef);
            }
        }
    }
}

/* end class PdfWidgetAnnot */
