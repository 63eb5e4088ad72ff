package com.cylevex.reader.pdf;

import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Reads Info dictionary entries and XMP metadata from the document loaded through CpdfCommon.
 */
public class CpdfInfo extends CpdfCommon{
	//----- constructor
	/**
	 * 建構子.
	 * @param configFileName configure file name
	 */
	public CpdfInfo(String configFileName){
		super(configFileName);
	}

	/**
	 * PDF內言字串欄位名稱
	 * @param field 欄位名稱
	 * @return 字串
	 * @throws NullPointerException
	 */
	public String getInfoString(String field) {
		if (doc == null) throw new NullPointerException();
		String s = null; 
		Object obj = doc.getDocInfo();
		// A missing or non-dictionary Info entry gives null instead of an exception.
		if (!(obj instanceof PDFDict)) return null;
		PDFDict info = (PDFDict)obj;
		// Dictionary keys carry a leading slash, so "Title" is looked up as "/Title".
		Object val = info.lookup("/"+field);
		if ( !(val instanceof PDFString) ) return null;

		String value = ((PDFString)val).getString();
		StringBuffer sBuf = new StringBuffer();
		// A leading FE FF marks UTF-16BE. Each following pair of chars forms one 16-bit unit, e.g.
		// 0x00,0x41 gives 'A'. An odd trailing byte is dropped.
		if (value.startsWith("\u00fe\u00ff")) {
			// 依 utf-16 格式存放
			for(int i=2; i<value.length()-1; i+=2)
				sBuf.append((char)
						((value.charAt(i)&0xff) <<8 |
						(value.charAt(i+1)&0xff)) );
		} else {
			// 依 pdf Doc 格式存放
			for(int i = 0; i < value.length(); i++) {
				// Otherwise each byte, taken as its low 8 bits, is mapped through the
				// PDFDocEncoding table.
				sBuf.append( (char)PDFDocEncoding.enc[value.charAt(i)&0xff] );
			}
		}

		s = sBuf.toString();
		return s;
	}
	/** PDF的 Title 欄位內容 (string)
	 * @return(String) Title value
	 * @throws NullPointerException
	 */
    public String getTitle(){ return getInfoString("Title"); }
	/** PDF的 Subject 欄位內容 (string)
	 * @return(String) Subject value
	 * @throws NullPointerException
	 */
    public String getSubject(){ return getInfoString("Subject"); }
	/** PDF的 keywords 欄位內容 (string)
	 * @return(String) keywords value
	 * @throws NullPointerException
	 */
    public String getKeywords(){ return getInfoString("Keywords"); }
	/** PDF的 Author 欄位內容 (string)
	 * @return(String) Author value
	 * @throws NullPointerException
	 */
    public String getAuthor(){ return getInfoString("Author"); }
	/** PDF的 Creator 欄位內容 (string)
	 * @return(String) Creator value
	 * @throws NullPointerException
	 */
    public String getCreator(){ return getInfoString("Creator"); }
	/** PDF的 Producer 欄位內容 (string)
	 * @return(String) Producer value
	 * @throws NullPointerException
	 */
    public String getProducer(){ return getInfoString("Producer"); }

	/**
	 * PDF內 日期欄位內容 (date)
	 * @param field 欄位名稱
	 * @return(Date) GregorianCalendar, null if not found or not an date
	 * @throws NullPointerException
	 */
	public GregorianCalendar getInfoDate(String field) {
		if (doc == null) throw new NullPointerException();
		Object obj = doc.getDocInfo();
		if (!(obj instanceof PDFDict)) return null;
		PDFDict info = (PDFDict)obj;
		Object val = info.lookup("/"+field);
		if ( !(val instanceof PDFString) ) return null;
		String s = ((PDFString)val).getString();
		int i = s.startsWith("D:") ? 2 : 0;
		// minimum is "D:YYYY" - Year
		if (i + 4 > s.length()) return null;
		int year, month, day, hour, minute, second;
		try {
			// substring(i, i+=4) reads from the old i and leaves i advanced by 4. The same pattern
			// moves i forward by 2 for each later field.
			year = Integer.parseInt(s.substring(i, i+=4));
			month = day = 1;
			hour = minute = second = 0;
			// Each later field is optional. Missing month and day default to 1 and missing time
			// fields to 0, so "D:199812" gives December 1 1998 at 00:00:00.
			if (i  + 2 <=  s.length()) // "D:YYYYMM" - Month
				month = Integer.parseInt(s.substring(i, i+=2));
			if (i  + 2 <=  s.length()) // "D:YYYYMMDD" - Day
				day = Integer.parseInt(s.substring(i, i+=2));
			if (i  + 2 <=  s.length()) // "D:YYYYMMDDHH" - Hour
				hour = Integer.parseInt(s.substring(i, i+=2));
			if (i  + 2 <=  s.length()) // "D:YYYYMMDDHHMM" - Minute
				minute = Integer.parseInt(s.substring(i, i+=2));
			if (i  + 2 <=  s.length()) // "D:YYYYMMDDHHMMSS" - Second
				second = Integer.parseInt(s.substring(i, i+=2));
		} catch (NumberFormatException e) {
			// A non-digit in any field makes the whole date null.
			return null;
		}
		// TODO: handle the timezone info
		return  new GregorianCalendar(year,month-1,day,hour,minute,second);
	}
	/** PDF的 CreationDate 欄位內容 (date)
	 * @return(Date) CreationDate, null if not found or not a date
	 * @throws NullPointerException
	 */
	public GregorianCalendar getCreationDate(){ return getInfoDate("CreationDate"); }
	/** PDF的 ModDate 欄位內容 (date)
	 * @return(Date) ModDate, null if not found or not a date
	 * @throws NullPointerException
	 */
	public GregorianCalendar getModDate(){ return getInfoDate("ModDate"); }

	/** PDF內所有欄位名稱
	 * @return (String) 所有欄位名稱
	 * @throws NullPointerException
	 */
	public Vector<String> getInfoFieldNames() {
		if (doc == null) throw new NullPointerException();

		Vector<String> names = new Vector<String>();

		Object obj = doc.getDocInfo();
		if (!(obj instanceof PDFDict)) return names;
		PDFDict info = (PDFDict)obj;

		Enumeration e = info.keys();
		while(e.hasMoreElements())
			names.add(((String)e.nextElement()).substring(1));
		return names;
	}

	/**
	 * XMP (XML-based metadata) Data.
	 * @return (String) XMP data
	 * @throws NullPointerException
	 */
	public String getMetadata() {
		if (doc == null) throw new NullPointerException();
		return doc.readMetadata();
	}

}
