/*
 * Models one node of a PDF interactive-form field tree and writes it back out as PDF.
 * createInstance reads a field dictionary, picks a subclass by /FT and recursively builds child
 * fields from /Kids, while a root instance reads the form's /Fields, /DA and /DR through
 * parseFormDictionary. Most getters (type, flags, value, default value, appearance, quadding,
 * resources) walk from the field up through its parents and return the first one that is set, so
 * children inherit from ancestors. connectPageWidgets runs over the built tree to attach
 * registered widget annotations as kids. Setters record changes in a dirty flag that isDirty
 * reports.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFDocEncoding;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One node of the field hierarchy; the fields below hold only what this node's own dictionary
 * sets, and the inheriting getters fill the gaps from ancestors.
 */
public class PdfField {

	/* Field types.    */
	public static final int TYPE_UNINITIALIZED = 0;
	/**
	 * Field type codes, chosen in parseFieldType by the prefix of the /FT name; zero means the
	 * dictionary had no recognised /FT, which makes getType defer to the parent.
	 */
	public static final int TYPE_BUTTON = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_CHOICE = 3;
	public static final int TYPE_SIGNATURE = 4;

	/* Field Format types */
	public static final int FORMAT_NONE = -1;
	/**
	 * Format codes derived by parseFormatType from the text of the format action's JavaScript;
	 * FORMAT_DEFAULT is what a field keeps when no known helper name is found.
	 */
	public static final int FORMAT_DEFAULT = 0;
	public static final int FORMAT_NUMBER = 1;
	public static final int FORMAT_PERCENT = 2;
	public static final int FORMAT_DATE = 3;
	public static final int FORMAT_TIME = 4;
	public static final int FORMAT_ZIP = 5;
	public static final int FORMAT_ZIP4 = 6;
	public static final int FORMAT_PHONE = 7;
	public static final int FORMAT_SSN = 8;

	
	/* Field Flags */
	public static final int FLAG_UNINITIALIZED = 0;

	/**
	 * Bit masks tested against the inherited /Ff value by flagIsSet and flagIsClear.
	 */
	public static final int FLAG_READONLY = 1;
	public static final int FLAG_REQUIRED = 2;
	public static final int FLAG_NOEXPORT = 4;
	
	public static final int FLAG_MULTILINE = 1 << 12;
	public static final int FLAG_PASSWORD = 1 << 13;
	public static final int FLAG_RADIOBUTTON = 1 << 15;
	public static final int FLAG_PUSHBUTTON = 1 << 16;
	public static final int FLAG_COMBO = 1 << 17;
	public static final int FLAG_EDIT = 1 << 18;
	/**
	 * Same value as FLAG_FILESELECT, so testing either mask reads the same bit.
	 */
	public static final int FLAG_SORT = 1 << 20;

	public static final int FLAG_FILESELECT = 1 << 20;
	public static final int FLAG_MULTISELECT = 1 << 21;

	/**
	 * Several masks here share a bit value (bit 22 and bit 23 each have two names), so which name
	 * applies depends on the kind of field being tested.
	 */
	public static final int FLAG_DONOTSPELLCHECK = 1 << 22;
	public static final int FLAG_DONOTSCROLL = 1 << 23;
	public static final int FLAG_COMMITONSELCHANGE = 1 << 23;
	public static final int FLAG_RICHTEXT = 1 << 22;

	public static final int FLAG_RADIOSINUNISON = 1 << 25;
	public static final int FLAG_COMB = 1 << 24;

	/**
	 * Own /FT code; TYPE_UNINITIALIZED here means inherit, see getType.
	 */
	private int fieldType;
	/**
	 * Null for the form root; AncestorIterator stops at the first null parent.
	 */
	private PdfField parent;
	/**
	 * Children keyed by the reference's string form; LinkedHashMap keeps /Kids order, and a second
	 * entry with the same key replaces the first.
	 */
	private Map<String,PdfField.FieldOrWidget> kids;
	private PDFRef ref;
	private String partialName;
	private String alternateName;
	private String mappingName;
	private int fieldFlags;
	private PdfField.FieldValue value;
	/**
	 * Set only through setStringValue when a null string replaces a value that differed, so that a
	 * removed value still counts as a change.
	 */
	private boolean valueCleared;	// a local value was removed, so /V must be rewritten
	private PdfField.FieldValue defaultValue;
	/**
	 * -1 means no /Q on this dictionary; getQuadding then looks at ancestors.
	 */
	private int quadding;

	private PDFDict fieldDictionary;
	/**
	 * Raw /FT, /Parent and /Kids values kept so writeFieldDictionary can emit them unchanged.
	 */
	private Passthru passthru;
	/**
	 * Built in parseFieldDictionary from the cross-reference table and this object's number and
	 * generation; every string written by this field goes through it.
	 */
	private EncryptionContext ectx;

	/**
	 * The parsed /AA additional-actions dictionary, kept for getActions and rewritten by
	 * writeFieldDictionary.
	 */
	ParseObject.ParseDictionary aaDict;
	private int formatType;
	private boolean calcAction;
	private DefaultAppearance defaultAppearance;
	private Object[] optArray;
	private String[] optExport;
	private Integer maxLength;
	/**
	 * Set from a boolean /comb entry; isCombField treats it as an alternative to the FLAG_COMB
	 * bit.
	 */
	private ParseObject.ParseBoolean combFlag;

	/**
	 * Set only on the form root by parseFormDictionary, from the AcroForm /DA and /DR entries.
	 */
	private DefaultAppearance formDefaultAppearance;
	private ParseObject.ParseDictionary formResourceDictionary;

	/**
	 * Factory: /FT "/Btn" gives PdfFieldBtn, "/Ch" gives PdfFieldCh, and any other or missing type
	 * gives a plain PdfField. The object is constructed first and the dictionary parsed
	 * afterwards, so the recursive creation of kids in parseFieldDictionary sees a parent already
	 * in place.
	 */
	public static PdfField createInstance(PDFRef fieldRef, PDFDict fieldDict, PdfField parentField)
	{
		int type = TYPE_UNINITIALIZED;
		Object fieldTypeName = null;
		if (fieldDict != null)
		{
			fieldTypeName = fieldDict.lookup("/FT");
			if (fieldTypeName instanceof String)
				type = parseFieldType((String) fieldTypeName);
		}

		PdfField field;
		switch (type)
		{
		case TYPE_BUTTON:
			field = new PdfFieldBtn(fieldRef, type, parentField);
			break;

		case TYPE_CHOICE:
			field = new PdfFieldCh(fieldRef, type, parentField);
			break;

		default:
			field = new PdfField(fieldRef, type, parentField);
			break;
		}
		
		// The raw /FT name, or null when absent, is kept so it can be written back exactly as
		// read.
		field.passthru.parsedFieldType = (String) fieldTypeName;
		
		field.parseFieldDictionary(fieldDict);
		return field;		
	}
	
	
	/**
	 * Starts with no own type, flags or quadding; everything else is filled in by
	 * parseFieldDictionary.
	 */
	PdfField(PDFRef fieldRef, int type, PdfField parentField)
	{
		ref = fieldRef;

		fieldType = type;
		quadding = -1;
		fieldFlags = 0;

		parent = parentField;
		kids = new LinkedHashMap<String,PdfField.FieldOrWidget>();
		
		passthru = new Passthru();
	}


	public PDFRef getRef()
	{
		return ref;
	}


	/**
	 * Returns the first non-zero type on the chain from this field up to the root; a kid
	 * dictionary without /FT, for example, reports its parent's type.
	 */
	public int getType()
	{
		int fieldType;

		for (PdfField fieldOrAncestor : ancestors())
		{
			if (fieldOrAncestor.fieldType != TYPE_UNINITIALIZED)
			{
				fieldType = fieldOrAncestor.fieldType;
				return fieldType;
			}
		}

		fieldType = TYPE_UNINITIALIZED;
		return fieldType;
	}
	
	public int getFormatType()
	{
		return formatType;
	}
	
	public ParseObject.ParseDictionary getActions()
	{
		return aaDict;
	}


	/**
	 * Walks up to the first node that has a resource dictionary, which in practice is the root set
	 * up by parseFormDictionary.
	 */
	public ParseObject.ParseDictionary getFormResources()
	{
		ParseObject.ParseDictionary formResourceDictionary;

		for (PdfField fieldOrAncestor : ancestors())
		{
			if (fieldOrAncestor.formResourceDictionary != null)
			{
				formResourceDictionary = fieldOrAncestor.formResourceDictionary;
				return formResourceDictionary;
			}
		}

		formResourceDictionary = null;
		return formResourceDictionary;
	}

	
	/**
	 * Uses the nearest /DA on the chain; if none is set, falls back to this object's own
	 * formDefaultAppearance, which only parseFormDictionary assigns.
	 */
	public DefaultAppearance getDefaultAppearance()
	{
		DefaultAppearance defaultAppearance;
	
		for (PdfField fieldOrAncestor : ancestors())
		{
			if (fieldOrAncestor.defaultAppearance != null)
			{
				defaultAppearance = fieldOrAncestor.defaultAppearance;
				return defaultAppearance;
			}
		}
	
		defaultAppearance = formDefaultAppearance;
		return defaultAppearance;
	}

	/**
	 * Returns the first /Q value other than -1 on the chain, or -1 when none of the ancestors sets
	 * one.
	 */
	public int getQuadding()
	{
		int quadding = -1;

		for (PdfField fieldOrAncestor : ancestors())
		{
			if (fieldOrAncestor.quadding != -1)
			{
				quadding = fieldOrAncestor.quadding;
				break;
			}
		}

		return quadding;
	}

	public String getPartialName()
	{
		return partialName;
	}


	public String getAlternateName()
	{
		return alternateName;
	}


	public String getMappingName()
	{
		return mappingName;
	}


	/**
	 * A field whose /Ff is zero or absent inherits its ancestors' flags, so flags cannot be
	 * cleared to zero on a child while a parent has them set.
	 */
	public int getFlags()
	{
		int fieldFlags;

		for (PdfField fieldOrAncestor : ancestors())
		{
			if (fieldOrAncestor.fieldFlags != FLAG_UNINITIALIZED)
			{
				fieldFlags = fieldOrAncestor.fieldFlags;
				return fieldFlags;
			}
		}

		fieldFlags = FLAG_UNINITIALIZED;
		return fieldFlags;
	}


	/**
	 * Returns 0 when the dictionary had no /MaxLen.
	 */
	public int getMaxLength()
	{
		return this.maxLength == null ? 0 : this.maxLength.intValue();
	}


	/**
	 * The nearest value on the chain wins; when no node has /V, the nearest /DV from
	 * getDefaultValue is used, and null when neither exists.
	 */
	public PdfField.FieldValue getValue()
	{
		PdfField.FieldValue value;

		for (PdfField fieldOrAncestor : ancestors())
		{
			if (fieldOrAncestor.value != null)
			{
				value = fieldOrAncestor.value;
				return value;
			}
		}

		value = getDefaultValue();
		return value;
	}

	/**
	 * Both XFA methods use only this field's own value, not an inherited one, and do nothing when
	 * it is null.
	 */
	public void updateXfaNode(Document doc, Node node)
	{
		if (this.value != null)
			this.value.updateXfaNode(doc, node, this);
	}
	
	public void updateXfaAttribute(Document doc, Element el, String key)
	{
		if (this.value != null)
			this.value.updateXfaAttribute(doc, el, key, this);
	}
	
	
	/**
	 * The change test compares against the effective value from getValue, which may be inherited.
	 * For example, when the parent holds "A" and "A" is set on a child, the child gets its own
	 * copy but it is not marked dirty; setting "B" instead marks it dirty.
	 */
	public void setStringValue(String str)
	{
		boolean dirty = false;

		FieldValue prev = getValue();
		if ((str == null && prev != null) || (str != null && prev == null))
			dirty = true;
		else if (prev != null && (!prev.isString() || !str.equals(prev.getString())))
			dirty = true;
		
		// Clearing removes only the local value, so getValue afterwards may again return an
		// inherited or default value; valueCleared records that /V must still be rewritten.
		if (str == null)
		{
			this.value = null;
			valueCleared |= dirty;
		}
		else if (this.value == null)
			this.value = new PdfField.FieldValue(str);
		else
			this.value.setString(str);
		
		if (dirty && this.value != null)
			this.value.setDirty(true);
	}


	/**
	 * Same change test as setStringValue, but for a name value; a null name removes the local
	 * value without touching valueCleared.
	 */
	public void setNameValue(ParseObject.ParseName name)
	{
		boolean dirty = false;

		FieldValue prev = getValue();
		if ((name == null && prev != null) || (name != null && prev == null))
			dirty = true;
		else if (prev != null && (!prev.isName() || !prev.getName().equals(name)))
			dirty = true;
		
		if (name == null)
			this.value = null;
		else if (this.value == null)
			this.value = new PdfField.FieldValue(name);
		else
			this.value.setName(name);
		
		if (dirty && this.value != null)
			this.value.setDirty(true);
	}


	public void setNameValue(String nameStr)
	{
		this.setNameValue(new ParseObject.ParseName(nameStr));
	}
	

	/**
	 * Compares against the effective value with Arrays.deepEquals, so the same elements in the
	 * same order count as unchanged.
	 */
	public void setArrayValue(String[] array)
	{
		boolean dirty = false;
		
		FieldValue prev = this.getValue();
		if ((array == null && prev != null) || (array != null && prev == null))
			dirty = true;
		else if (prev != null && (!prev.isArray() || !Arrays.deepEquals(array, prev.getArray())))
			dirty = true;

		if (this.value == null)
			this.value = new PdfField.FieldValue(array);
		else
			this.value.setArray(array);
		
		if (dirty)
			this.value.setDirty(true);
	}	


	public PdfField.FieldValue getDefaultValue()
	{
		PdfField.FieldValue defaultValue;

		for (PdfField fieldOrAncestor : ancestors())
		{
			if (fieldOrAncestor.defaultValue != null)
			{
				defaultValue = fieldOrAncestor.defaultValue;
				return defaultValue;
			}
		}

		defaultValue = null;
		return defaultValue;
	}


	public Object[] getOptArray()
	{
		return optArray;
	}


	public String[] getOptExport()
	{
		return optExport;
	}


	public PdfField getParent()
	{
		return parent;
	}


	public Iterable<PdfField.FieldOrWidget> kids()
	{
		return kids.values();
	}


	/**
	 * Builds the dotted name from this field up to the root, skipping empty names and "#subform",
	 * and stripping a trailing index. For example, a field "name[0]" under "address" under
	 * "#subform" gives "name", then "address.name", and stays "address.name". Returns null when no
	 * node has a usable name.
	 */
	public String fullyQualifiedName()
	{
		String result = null;

		for (PdfField fieldOrAncestor : ancestors())
		{
		    String fieldName = fieldOrAncestor.getPartialName();
			if (fieldName == null || fieldName.length() <= 0)
				continue;
			
			Pattern p = Pattern.compile("(.+)\\[[0-9]+\\]$");
			Matcher m = p.matcher(fieldName);
			if (m.matches())
				fieldName = m.group(1);
			
			if (result == null)
			{
				if (!fieldName.equals("#subform"))
					result = fieldName;
			}
			else if (!fieldName.equals("#subform"))
				result = fieldName + "." + result;
		}

		return result;
	}


	public boolean flagIsSet(int mask)
	{
		return (getFlags() & mask) != 0;
	}


	public boolean flagIsClear(int mask)
	{
		return (getFlags() & mask) == 0;
	}


	/**
	 * Every field has a highlight except a button whose inherited flags mark it as a push button.
	 */
	public boolean hasHighlight()
	{
		if (getType() == TYPE_BUTTON && flagIsSet(FLAG_PUSHBUTTON))
			return false;
		
		return true;
	}


	/**
	 * The base class answers false for this and for the other type-specific is... queries below;
	 * subclasses can override them.
	 */
	public boolean hasDropDown()
	{
		return false;
	}


	public boolean isDirty()
	{
		return valueCleared || (this.value != null && this.value.isDirty());
	}


	/**
	 * True when the only kid is a widget whose reference equals this field's own, meaning the
	 * field and its widget share one dictionary, as set up by the merged branch of
	 * connectPageWidgets.
	 */
	public boolean isMerged()
	{
		boolean result = false;
		if (kids.size() == 1) 
		{
			PdfField.FieldOrWidget fow = kids().iterator().next(); 
			if (fow != null && fow.isWidget())
			{
				if (fow.getWidget().getRef().equals(this.ref))
					result = true;
			}
		}
		
		return result;
	}


	public boolean isReadOnly()
	{
		return flagIsSet(FLAG_READONLY);
	}


	public boolean isRequired()
	{
		return flagIsSet(FLAG_REQUIRED);
	}


	public boolean isMultiSelect()
	{
		return false;
	}

	public boolean isRadiosInUnison()
	{
		return false;
	}

	public boolean isPushButton()
	{
		return false;
	}


	public boolean isCheckBox()
	{
		return false;
	}


	public boolean isRadioButton()
	{
		return false;
	}


	/**
	 * Comb mode is on if either the inherited FLAG_COMB bit or the /comb boolean is set.
	 */
	public boolean isCombField()
	{
		return flagIsSet(FLAG_COMB) || (combFlag != null && combFlag.isSet());
	}


	public boolean isCalculatedField()
	{
		return calcAction;
	}


	/**
	 * Reads each known entry only when it has the expected type and ignores anything else. /AA is
	 * parsed twice: kept whole in aaDict, and scanned for format and calculate JavaScript.
	 */
	private void parseFieldDictionary(PDFDict fieldDict)
	{
		fieldDictionary = fieldDict;
		ectx = new EncryptionContext(fieldDictionary.getXRef(), ref.getNum(), ref.getGen());
		
		Object parentObj = fieldDict.lookupNF("/Parent");
		if (parentObj instanceof PDFRef)
			passthru.parentRef = (PDFRef) parentObj;

		Object partialNameObj = fieldDict.lookup("/T");
		if (partialNameObj instanceof PDFString)
			partialName = decodeFieldName(((PDFString) partialNameObj).getString());

		Object alternateNameObj = fieldDict.lookup("/TU");
		if (alternateNameObj instanceof PDFString)
			alternateName = ((PDFString) alternateNameObj).getString();

		Object mappingNameObj = fieldDict.lookup("/TM");
		if (mappingNameObj instanceof PDFString)
			mappingName = ((PDFString) mappingNameObj).getString();

		Object valueObj = fieldDict.lookup("/V");
		if (valueObj != null)
			value = parseDictionaryValue(valueObj);

		Object defaultValueObj = fieldDict.lookup("/DV");
		if (defaultValueObj != null)
			defaultValue = parseDictionaryValue(defaultValueObj);

		Object aaObj = fieldDict.lookup("/AA");
		if (aaObj instanceof PDFDict)
		{
			aaDict = (ParseObject.ParseDictionary) ParseObject.createObject(aaObj);

			String jsFunc = parseFormatAction((PDFDict) aaObj);
			if (jsFunc != null && jsFunc.length() > 0)
				this.formatType = parseFormatType(jsFunc);
			
			jsFunc = parseCalculateAction((PDFDict) aaObj);
			if (jsFunc != null && jsFunc.length() > 0)
				this.calcAction = parseCalculation(jsFunc);
		}
		
		// /Ff and /Q are taken only when the parser returns an Integer; other numeric forms are
		// ignored.
		Object flagsObj = fieldDict.lookup("/Ff");
		if (flagsObj instanceof Integer)
			fieldFlags = (Integer) flagsObj;

		Object optObj = fieldDict.lookup("/Opt");
		if (optObj instanceof PDFArray)
		{
			optArray = parseOptArray((PDFArray) optObj);
			optExport = parseOptExport((PDFArray) optObj);
		}

		Object daObj = fieldDict.lookup("/DA");
		if (daObj instanceof PDFString)
		{
			this.defaultAppearance = new DefaultAppearance();
			this.defaultAppearance.parse(((PDFString) daObj).getString());
		}
		
		Object quadObj = fieldDict.lookup("/Q");
		if (quadObj instanceof Integer)
			this.quadding = (Integer) quadObj;
		
		Object maxLenObj = fieldDict.lookup("/MaxLen");
		if (maxLenObj instanceof Integer)
			this.maxLength = new Integer(((Integer) maxLenObj).intValue());

		Object combObj = fieldDict.lookup("/comb");
		if (combObj instanceof Boolean)
			this.combFlag = new ParseObject.ParseBoolean((Boolean) combObj);
		
		// Child fields are created only for /Kids entries that are references resolving to
		// dictionaries.
		if (kids == null)
			return;

		Object kidsObj = fieldDict.lookup("/Kids");
		if (kidsObj instanceof PDFArray) 
		{
			PDFArray array = (PDFArray) kidsObj;
			for (int i = 0; i < array.getLength(); i++)
			{				
				Object kidRefObj = array.getNF(i); 
				if (kidRefObj instanceof PDFRef)
				{
					Object dict = array.get(i);
					if (dict instanceof PDFDict)
					{
						// A dictionary counts as a widget if /Subtype is present as a name, and as
						// a field if /FT is present.
						boolean dictIsWidget = ((PDFDict) dict).lookup("/Subtype") instanceof String;
						boolean dictIsField = ((PDFDict) dict).lookup("/FT") instanceof String;
						
						// pure widget kids are connected later by connectPageWidgets
						if (dictIsWidget && !dictIsField)
							continue;
						
						// a kid that refers back to this field or one of its ancestors would loop forever
						if (isAncestorRef((PDFRef) kidRefObj))
							continue;
						
						PdfField child = createInstance((PDFRef) kidRefObj, (PDFDict) dict, this);
						kids.put(((PDFRef) kidRefObj).toString(), new PdfField.FieldOrWidget(child));						
					}
				}				
			}
			
			// Kept even if no kid was added; writeFieldDictionary emits it only when the kids map
			// is non-empty.
			passthru.kidArray = array;
		}
	}


	/**
	 * Returns the JavaScript of the /F (format) action in an additional-actions dictionary, or
	 * null when the action or its /JS string is missing.
	 */
	public static String parseFormatAction(PDFDict eventsDict)
	{
		String result = null;

		Object obj = eventsDict.lookup("/F");
		if (obj instanceof PDFDict)
		{
			Object jsStr = ((PDFDict) obj).lookup("/JS");
			if (jsStr instanceof PDFString)
				result = ((PDFString) jsStr).getString();
		}

		return result;
	}


	/**
	 * Same lookup as parseFormatAction, but for the /C (calculate) action.
	 */
	public static String parseCalculateAction(PDFDict eventsDict)
	{
		String result = null;

		Object obj = eventsDict.lookup("/C");
		if (obj instanceof PDFDict)
		{
			obj = ((PDFDict) obj).lookup("/JS");
			if (obj instanceof PDFString)
				result = ((PDFString) obj).getString();
		}

		return result;
	}


	/**
	 * Looks for helper names in this order, and the first one found wins: "AFNumber_Format(2,...)"
	 * gives FORMAT_NUMBER. Otherwise the whole script must be exactly AFSpecial_Format with one
	 * digit 0 to 3, since matches() needs a full match; "AFSpecial_Format(2);" gives FORMAT_PHONE.
	 */
	public static int parseFormatType(String jsFunc)
	{
		int type = FORMAT_DEFAULT;
		
		if (jsFunc.indexOf("AFNumber") != -1)
			type = FORMAT_NUMBER;
		else if (jsFunc.indexOf("AFPercent") != -1)
			type = FORMAT_PERCENT;
		else if (jsFunc.indexOf("AFDate") != -1)
			type = FORMAT_DATE;
		else if (jsFunc.indexOf("AFTime") != -1)
			type = FORMAT_TIME;
		else if (jsFunc.indexOf("AFPercent") != -1)
			type = FORMAT_PERCENT;
		else
		{
			String arg = null;
			Pattern p = Pattern.compile("AFSpecial_Format\\(([0-3])\\);");
			Matcher m = p.matcher(jsFunc);
			if (m.matches())
				arg = m.group(1);
			
			if (arg != null && arg.length() > 0)
			{
				char digit = arg.charAt(0);
				switch (digit)
				{
				case '0':	type = FORMAT_ZIP;	break;
				case '1':	type = FORMAT_ZIP4;	break;
				case '2':	type = FORMAT_PHONE;	break;
				case '3':	type = FORMAT_SSN;	break;
				}
			}
		}
		
		return type;
	}


	/**
	 * True only when the whole script is a single AFSimple_Calculate call ending in ");".
	 */
	public static boolean parseCalculation(String jsFunc)
	{
		Pattern p = Pattern.compile("AFSimple_Calculate\\(.*\\);");
		Matcher m = p.matcher(jsFunc);
		return m.matches();
	}
	
	
	/**
	 * A PDF name (returned by the parser as a String starting with '/') or a PDFString whose text
	 * starts with '/' becomes a name value; other PDFStrings become decoded text values. Any other
	 * object, such as an array, gives null.
	 */
	PdfField.FieldValue parseDictionaryValue(Object obj)
	{
		PdfField.FieldValue value = null;
		if (obj instanceof String)
		{
			String str = (String) obj;
			if (str.charAt(0) == '/')
				value = new PdfField.FieldValue(new ParseObject.ParseName(PdfUtils.decodeText(str)));
			else
				value = new PdfField.FieldValue((String) obj);
		}
		else if (obj instanceof PDFString)
		{
			String str = ((PDFString) obj).getString();
			if (str.length() != 0 && str.charAt(0) == '/')
				value = new PdfField.FieldValue(new ParseObject.ParseName(PdfUtils.decodeText(str)));
			else
				value = new PdfField.FieldValue(PdfUtils.decodeText(str));
		}

		return value;
	}


	/**
	 * Writes the field as a complete indirect object, "num gen obj << ... >> endobj", using this
	 * field's own reference numbers.
	 */
	public byte[] write() throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeBytes(String.format("%d %d obj\n", ref.getNum(), ref.getGen()));
		dos.writeBytes("<<");

		writeFieldDictionary(dos);

		dos.writeBytes(">>\n");		
		dos.writeBytes("endobj\n");

		dos.flush();
		return baos.toByteArray();
	}


	/**
	 * Writes only this node's own entries, never inherited ones, each followed by a space or
	 * closed by its own delimiters so that entries do not run together.
	 */
	public void writeFieldDictionary(DataOutput out) throws Exception
	{
		if (passthru.parsedFieldType != null)
			out.writeBytes(String.format("/FT %s ", passthru.parsedFieldType));

		if (passthru.parentRef != null)
			out.writeBytes(String.format("/Parent %s ", passthru.parentRef.toString()));

		if (passthru.kidArray != null && kids.size() > 0)
			out.writeBytes(String.format("/Kids %s ", passthru.kidArray.toString()));

		if (this.defaultAppearance != null)
		{
			out.writeBytes("/DA ");
			this.ectx.writePdfString(this.defaultAppearance.getParsedString(), out);
		}
		
		// Quadding 0 is left out along with the unset value -1.
		if (this.quadding != -1 && this.quadding != 0)
			out.writeBytes(String.format("/Q %d ", this.quadding));
		
		if (partialName != null && partialName.length() > 0)
		{
			out.writeBytes("/T ");
			ectx.writePdfString(partialName, out);
		}

		if (alternateName != null && alternateName.length() > 0)
		{
			out.writeBytes("/TU ");
			ectx.writePdfString(alternateName, out);
		}

		if (mappingName != null && mappingName.length() > 0)
		{
			out.writeBytes("/TM ");
			ectx.writePdfString(mappingName, out);
		}

		if (fieldFlags != 0)
			out.writeBytes(String.format("/Ff %d ", fieldFlags));

		if (value != null)
		{
			out.writeBytes("/V ");
			value.writePdf(out, ectx);
		}

		if (defaultValue != null)
		{
			out.writeBytes("/DV ");
			defaultValue.writePdf(out, ectx);
		}

		// /AA is written back only when a known format was recognised; otherwise the actions
		// dictionary is omitted from the output.
		if (formatType != FORMAT_DEFAULT && this.aaDict != null)
		{
			out.writeBytes("/AA");
			this.aaDict.writePdf(out, null);
		}

		if (this.optArray != null && this.optArray.length > 0)
		{
			out.writeBytes("/Opt[");
			// The cast holds because optArray is always filled by optArrayToStrings, which returns
			// String[].
			writeFieldOptArray(out, (String[]) this.optArray, this.optExport);
			out.writeBytes("] ");
			
			// /I, the selected indices, is written only for array values and only after /Opt,
			// since it is computed from the same option list.
			if (this.value != null && this.value.isArray())
				writeFieldOptIArray(out, (String[]) this.optArray, this.optExport);
		}
		
		if (this.maxLength != null)
		{
			out.writeBytes("/MaxLen ");
			out.writeBytes(Integer.toString(maxLength));
		}
		
		if (this.combFlag != null)
		{
			out.writeBytes("/comb ");
			this.combFlag.writePdf(out, ectx);
		}
	}


	/**
	 * Each option is written as "[export display]" when it has a non-empty export value, and
	 * otherwise as the bare display string; a missing or shorter export array just means no export
	 * values.
	 */
	protected void writeFieldOptArray(DataOutput out, String[] array, String[] export) throws Exception
	{
		for (int i = 0; i < array.length; i++)
		{
			boolean hasExport = false;
			if (export != null && export.length > i && export[i] != null && export[i].length() > 0)
				hasExport = true;
			
			if (hasExport)
			{
				out.writeBytes("[");
				ectx.writePdfString(export[i], out);
			}

			ectx.writePdfString(array[i], out);
			
			if (hasExport)
				out.writeByte(']');
		}
	}


	/**
	 * Maps each selected string to the index of its first match in the display list. For example,
	 * the value ["B","D"] against the options ["A","B","C","D"] collects 1 and 3. Values not in
	 * the list are skipped, and nothing is written when none match.
	 */
	protected void writeFieldOptIArray(DataOutput out, String[] array, String[] export) throws Exception
	{
		ArrayList<Integer> iNums = new ArrayList<Integer>();
		
		for (String val : this.value.getArray())
		{
			for (int i = 0; i < array.length; i++)
			{
				if (array[i].equals(val))
				{
					iNums.add(i);
					break;					
				}
			}
		}
		
		if (iNums.size() > 0)
		{
			out.writeBytes("/I [");
			PdfUtils.Separator sep = new PdfUtils.Separator(' ');
			
			for (Integer index : iNums)
				out.writeBytes(sep + Integer.toString(index));
			
			out.writeBytes("]");
		}
	}


	/**
	 * Used on the form root: each reference in /Fields becomes a top-level field with this object
	 * as parent, then the form-wide /DA and /DR are stored for the inheriting getters.
	 */
	void parseFormDictionary(PDFDict acroForm)
	{
		Object fieldsObj = acroForm.lookup("/Fields");		
		if (fieldsObj != null && fieldsObj instanceof PDFArray)
		{
			PDFArray fields = (PDFArray) fieldsObj;
			for (int i = 0; i < fields.getLength(); i++)
			{
				Object fieldRefObj = fields.getNF(i);
				if (fieldRefObj instanceof PDFRef)
				{
					Object dict = fields.get(i);
					if (dict instanceof PDFDict)			
					{
						PdfField field = createInstance((PDFRef) fieldRefObj, (PDFDict) dict, this);
						kids.put(((PDFRef) fieldRefObj).toString(), new PdfField.FieldOrWidget(field));						
					}
				}
			}
		}

		Object daObj = acroForm.lookup("/DA");
		if (daObj instanceof PDFString)
		{
			this.formDefaultAppearance = new DefaultAppearance();
			this.formDefaultAppearance.parse(((PDFString) daObj).getString()); 
		}
		
		Object drObj = acroForm.lookup("/DR");
		if (drObj instanceof PDFDict)	
			this.formResourceDictionary = new ParseObject.ParseDictionary(drObj);
	}


	/**
	 * Returns true only when this field's own reference is a registered, unconnected widget, i.e.
	 * field and widget share one dictionary; then that widget becomes its single kid. Otherwise it
	 * recurses into child fields; a field with no child fields scans /Kids for /Widget
	 * dictionaries and attaches each registered widget that is not yet connected. Marking widgets
	 * connected keeps any widget from being attached twice.
	 */
	boolean connectPageWidgets(PdfForm pdfForm)
	{
		boolean result = false;
		
		PdfForm.RegisteredWidget rw = pdfForm.lookupWidget(ref);
		if (rw == null || rw.isConnected())
		{
			boolean hasFieldKids = false;
			for (PdfField.FieldOrWidget kid : kids())
			{
				if (kid.isField())
				{
					kid.getField().connectPageWidgets(pdfForm);
					hasFieldKids = true;
				}
			}
			
			if (!hasFieldKids)
			{
				Object kidsObj = fieldDictionary.lookup("/Kids");
				if (kidsObj instanceof PDFArray) 
				{
					PDFArray kidArray = (PDFArray) kidsObj;
					for (int i = 0; i < kidArray.getLength(); i++)
					{
						Object kidRefObj = kidArray.getNF(i);
						if (kidRefObj instanceof PDFRef)
						{						
							Object kidDict = kidArray.get(i);
							if (kidDict instanceof PDFDict)
							{
								Object subtypeObj = ((PDFDict) kidDict).lookup("/Subtype");
								if (subtypeObj != null && subtypeObj instanceof String)
								{
									if (((String) subtypeObj).equals("/Widget"))
									{
										rw = pdfForm.lookupWidget((PDFRef) kidRefObj);
										if (rw != null && !rw.isConnected())
										{
											kids.put(rw.widget().getRef().toString(), new PdfField.FieldOrWidget(rw.widget()));
											rw.widget().setField(this);
											rw.setConnected(true);
										}
									}
								}
							}
						}						
					}
				}
			}
		}
		else
		{
			kids.put(ref.toString(), new PdfField.FieldOrWidget(rw.widget()));
			rw.widget().setField(this);
			rw.setConnected(true);				
			result = true;
		}
		
		return result;
	}
	
	
	/**
	 * Holds exactly one of a string, a string array or a name, because each setter calls
	 * clearValue first; dirty records whether it differs from what was parsed.
	 */
	public class FieldValue
	{
		private String strValue;
		private String[] strArray;
		private ParseObject.ParseName apName;
		private boolean dirty;

		protected FieldValue(String str)
		{
			if (str != null)
				strValue = new String(str);

			dirty = false;
		}

		protected FieldValue(String[] array)
		{
			if (array != null)
			{
				strArray = new String[array.length];
				System.arraycopy(array, 0, strArray, 0, array.length);
			}
			
			dirty = false;
		}

		protected FieldValue(ParseObject.ParseName name)
		{
			apName = name;
			dirty = false;
		}


		public boolean isDirty()
		{
			return dirty;
		}

		public void setDirty(boolean flag)
		{
			dirty = flag;
		}
		
		public boolean isString()
		{
			return strValue != null;
		}


		public boolean isArray()
		{
			return strArray != null;
		}


		public boolean isName()
		{
			return apName != null;
		}


		public String getString()
		{
			return strValue;
		}


		public String[] getArray()
		{
			return strArray;
		}


		public ParseObject.ParseName getName()
		{
			return apName;
		}


		/**
		 * Marks dirty when the previous value was not a string or a different string; it never
		 * clears an existing dirty mark.
		 */
		public void setString(String val)
		{
			if (strValue == null || (strValue != null && !strValue.equals(val)))
				dirty = true;
			
			clearValue();
			strValue = val;
		}


		/**
		 * Copies the old array before replacing it, then compares element by element. For example,
		 * ["A","B"] to ["A","C"] is dirty, and so is a change of length; going from no array to a
		 * non-null array also counts as a change.
		 */
		public void setArray(String[] val)
		{
			String[] prev = null;
			if (strArray != null)
			{
				prev = new String[strArray.length];
				System.arraycopy(strArray, 0, prev, 0, strArray.length);
			}
			
			clearValue();
			strArray = val;
			
			if (prev != null)
			{
				if (strArray == null || prev.length != strArray.length)
					this.dirty = true;
				else
				{
					for (int i = 0; i < prev.length; i++)
					{
						if (prev[i] != null && !prev[i].equals(strArray[i]))
						{
							dirty = true;
							break;
						}
					}
				}
			}
			else if (val != null)
				dirty = true;
		}


		public void setName(ParseObject.ParseName name)
		{
			ParseObject.ParseName prev = apName;
			clearValue();
			apName = name;
			if (prev == null || (prev != null && !prev.equals(apName)))
				dirty = true;
		}

		
		public void setName(String name)
		{
			setName(new ParseObject.ParseName(name));
		}

		
		/**
		 * Strings go through the encryption context when one is given; array elements are always
		 * written with PdfUtils.encodeText and joined with spaces inside brackets, and an empty
		 * array becomes "[]".
		 */
		public void writePdf(DataOutput out, EncryptionContext ec) throws IOException
		{
			if (isString())
			{
				if (ec != null)
					ec.writePdfString(this.strValue, out);
				else
					out.writeBytes(PdfUtils.encodeText(strValue, null, false));
			}
			else if (isName())
				apName.writePdf(out, null);
			else if (isArray())
			{
				if (this.strArray.length > 0)
				{
					String[] array = new String[this.strArray.length];
					int i = 0;
					for (String s : this.strArray)
						array[i++] = PdfUtils.encodeText(s, null, false);
					out.writeBytes(PdfUtils.Separator.wrap("[", "]", array, " "));
				}
				else
					out.writeBytes("[]");
			}

		}


		/**
		 * A radio button that is not merged with its widget stores a numeric name that is written
		 * one higher, so 2 becomes 3; other names write "0" for a name equal to /Off and "1"
		 * otherwise. Array values add one "value" child element per entry.
		 */
		public void updateXfaNode(Document doc, Node node, PdfField field)
		{
			if (isString())
				node.setTextContent(this.getString());
			else if (isName())
			{
				ParseObject.ParseName n = this.getName();
				if (field.isRadioButton() && !field.isMerged()) 
				{
					String strVal = n.getString();
					int intVal = Integer.parseInt(strVal);
					node.setTextContent(Integer.toString(intVal + 1));
				}
				else if (n.equals("/Off"))
					node.setTextContent("0");
				else
					node.setTextContent("1");
			}	
			else if (isArray() && this.getArray().length > 0)
			{
				for (String str : this.getArray())
				{
					Element el = doc.createElement("value");
					el.setTextContent(str);
					node.appendChild(el);
				}
			}
			
		}

		
		/**
		 * Arrays become one space-separated attribute value; empty arrays leave the attribute
		 * untouched.
		 */
		public void updateXfaAttribute(Document doc, Element el, String key, PdfField field)
		{
			if (isString())
				el.setAttribute(key, getString());
			else if (isName())
			{
				ParseObject.ParseName n = this.getName();
				el.setAttribute(key, n.getString());
			}
			else if (isArray() && this.getArray().length > 0)
				el.setAttribute(key, PdfUtils.Separator.wrap("", "", this.getArray(), " "));
		}

		
		private void clearValue()
		{
			strValue = null;
			strArray = null;
			apName = null;
		}
		

	}


	/**
	 * A kid entry holding either a child field or a widget annotation; any other argument leaves
	 * both null, so isField and isWidget both report false.
	 */
	public class FieldOrWidget
	{
		private PdfField field;
		private PdfWidgetAnnot widget;

		public FieldOrWidget(Object fieldOrWidget)
		{
			if (fieldOrWidget instanceof PdfField)
				field = (PdfField) fieldOrWidget;
			else if (fieldOrWidget instanceof PdfWidgetAnnot)
				widget = (PdfWidgetAnnot) fieldOrWidget;
		}


		public boolean isField()
		{
			return field != null;
		}


		public boolean isWidget()
		{
			return widget != null;
		}


		public PdfField getField()
		{
			return field;
		}


		public PdfWidgetAnnot getWidget()
		{
			return widget;
		}


	}


	/**
	 * Yields the starting field first, then each parent up to the root. It is its own Iterable, so
	 * it can be looped over only once; remove does nothing.
	 */
	public class AncestorIterator implements Iterator<PdfField>, Iterable<PdfField>
	{

		private PdfField _next;

		public AncestorIterator(PdfField start)
		{
			_next = start;
		}


		public boolean hasNext()
		{
			return _next != null;
		}


		public PdfField next()
		{
			PdfField result = _next;

			_next = result.getParent();

			return result;
		}


		public void remove()
		{
		}


		public Iterator<PdfField> iterator()
		{
			return this;
		}

	}


	/**
	 * Collects the whole subtree in pre-order when constructed, so later changes to the tree are
	 * not seen. Widget kids are skipped, and children of a rejected field are still visited.
	 */
	public static class DepthFirstIterator implements Iterator<PdfField>, Iterable<PdfField>
	{
		public interface FieldFilter
		{
			boolean accept(PdfField field);
		}
		
		private List<PdfField> _list;
		private Iterator<PdfField> _iter;
		private FieldFilter _filter;
		
		public DepthFirstIterator(PdfField field, FieldFilter filter)
		{
			_filter = filter;
			_list = new ArrayList<PdfField>();
			depthFirst(field, _list);
			_iter = _list.iterator();
		}


		public boolean hasNext()
		{
			return _iter.hasNext();
		}


		public PdfField next()
		{
			return _iter.next();
		}


		public void remove()
		{
		}


		public Iterator<PdfField> iterator()
		{
			return this;
		}


		private void depthFirst(PdfField field, List<PdfField> list)
		{
			if (_filter == null || (_filter != null && _filter.accept(field)))
				list.add(field);
			
			for (PdfField.FieldOrWidget fow : field.kids())
			{
				if (fow.isField())
					depthFirst(fow.getField(), list);
			}
		}

	}


	/**
	 * Keeps the fields that are required and have no effective value (inherited values and
	 * defaults count as filled) and that also pass the caller's filter when one is given.
	 */
	public static class RequiredUnfilledIterator extends DepthFirstIterator
	{
		public RequiredUnfilledIterator(PdfField field, final FieldFilter filter)
		{
			super(field, new DepthFirstIterator.FieldFilter()
			{
				public boolean accept(PdfField field)
				{
					return field.isRequired() && 
							field.getValue() == null &&
							  (filter == null || filter.accept(field));
				}			
			});
		}		
	}

	
	Iterable<PdfField> ancestors()
	{
		return new PdfField.AncestorIterator(this);
	}
	
	
	/**
	 * Compares by object number and generation so that a /Kids entry pointing at this field or any
	 * ancestor is not recursed into.
	 */
	private boolean isAncestorRef(PDFRef kidRef)
	{
		for (PdfField fieldOrAncestor : ancestors())
		{
			PDFRef r = fieldOrAncestor.ref;
			if (r != null && r.getNum() == kidRef.getNum() && r.getGen() == kidRef.getGen())
				return true;
		}
		return false;
	}
	
	
	/**
	 * Text starting with the bytes FE FF is read as big-endian UTF-16 in byte pairs, and an odd
	 * final byte is dropped; for example FE FF 00 41 gives "A". Any other text is mapped byte by
	 * byte through the PDFDocEncoding table.
	 */
	String decodeFieldName(String s)
	{
		StringBuffer sBuf = new StringBuffer();
		
		// UTF-16BE text starts with a byte order mark, otherwise PDFDocEncoding
		if (s.startsWith("\u00fe\u00ff"))
		{
			for (int i = 2; i < s.length() - 1; i += 2)
				sBuf.append((char) ((s.charAt(i) & 0xFF) << 8 | (s.charAt(i + 1) & 0xFF)));
		}
		else
		{
			for (int i = 0; i < s.length(); i++)
				sBuf.append((char) PDFDocEncoding.enc[s.charAt(i) & 0xFF]);
		}

		return sBuf.toString();
	}

	
	String[] parseOptArray(PDFArray optValue)
	{
		return this.optArrayToStrings(optValue);
	}

	
	/**
	 * For pair entries [export display], takes element 0 as the export value; plain string entries
	 * leave null at their index. An empty or absent /Opt gives null.
	 */
	String[] parseOptExport(PDFArray optValue)
	{
		String[] array;
		
		if (optValue != null && optValue.getLength() != 0)
		{
			array = new String[optValue.getLength()];
			
			for (int i = 0; i < optValue.getLength(); i++)
			{
				Object optVal = optValue.get(i);
				if (optVal instanceof PDFArray)
					array[i] = ((PDFString) ((PDFArray) optVal).get(0)).getString();
			}
		}
		else
			array = null;
		
		return array;
	}

	
	/**
	 * For pair entries, takes element 1, the display text; plain entries are used as they are. An
	 * empty /Opt gives null rather than an empty array.
	 */
	String[] optArrayToStrings(PDFArray optValue)
	{
		String[] array;
		
		if (optValue != null && optValue.getLength() != 0)
		{
			array = new String[optValue.getLength()];
			for (int i = 0; i < optValue.getLength(); i++)
			{
				Object opt = optValue.get(i);
				if (opt instanceof PDFArray)
					opt = ((PDFArray) opt).get(1);
				array[i] = ((PDFString) opt).getString();
			}
		}
		else
			array = null;
		
		return array;
	}

	
	/**
	 * Matches by prefix, so only the leading characters of the name decide; unknown names give
	 * TYPE_UNINITIALIZED.
	 */
	private static int parseFieldType(String s)
	{
		return s.startsWith("/Btn") ? TYPE_BUTTON : 
			s.startsWith("/Tx") ? TYPE_TEXT : 
			s.startsWith("/Ch") ? TYPE_CHOICE : 
			s.startsWith("/Sig") ? 
			TYPE_SIGNATURE : TYPE_UNINITIALIZED;
	}
	
	private class Passthru
	{
		String parsedFieldType;
		PDFRef parentRef;
		PDFArray kidArray;
	}
}
