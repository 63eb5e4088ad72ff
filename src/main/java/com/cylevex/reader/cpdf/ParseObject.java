/*
 * Wraps values from the reader's PDF object model in a ParseObject tree that can be edited and
 * written back out as PDF syntax. createObject is the single entry point: it dispatches on the
 * Java type of the parsed value, and dictionaries and arrays call it again for every child, so one
 * call converts a whole nested structure. Each subclass keeps its own copy of the value. writePdf
 * serializes that copy to a DataOutput and passes the EncryptionContext down the tree, so strings
 * and stream data can be encrypted on the way out. ParseIndirect.writePdfDefine wraps any value in
 * an "obj ... endobj" definition.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.DecryptStream;
import com.cylevex.reader.pdf.FastFlateStream;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFStream;
import com.cylevex.reader.pdf.PDFString;
import com.cylevex.reader.pdf.WrapDecryptStream;
import com.cylevex.reader.pdf.WrapFastFlateStream;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ParseObject
{
    /**
     * The value this wrapper was built from. It is null for objects created from Java values
     * (ParseArray from an array, ParseInteger from a long), so the base toString must not be
     * reached for those; both subclasses override it.
     */
    Object xpdfObj;

    ParseObject(Object objParam)
    {
        xpdfObj = objParam;
    }

    Object getXpdfObj()
    {
        return xpdfObj;
    }

    public String toString()
    {
        return xpdfObj.toString();
    }

    /** Create the ParseObject from the xpdf Obj
     */
    public static ParseObject createObject(Object objParam)
    {
        // Any type not matched below, including a null argument, leaves the result null, so
        // callers and containers can hold null children.
        ParseObject result = null;

        if (objParam instanceof Boolean)
            result = new ParseBoolean(objParam);
        else if ((objParam instanceof Integer) ||
                 (objParam instanceof Long))
            result = new ParseInteger(objParam);
        else if ((objParam instanceof Float) ||
                 (objParam instanceof Double))
            result = new ParseFloat(objParam);
        else if ((objParam instanceof String) ||
                 (objParam instanceof PDFString))
        {
            String strParam;
            if (objParam instanceof PDFString)
                strParam = ((PDFString)objParam).getString();
            else
                strParam = (String) objParam;

            // Only a plain Java String beginning with '/' becomes a name. A PDFString always
            // becomes a ParseString, even if its text starts with '/', so "/Foo" as a string and
            // as a name stay distinct.
            if ((objParam instanceof String) && (strParam.charAt(0) == '/'))
                result = new ParseName(strParam);
            else
                result = new ParseString(strParam);
        }
        else if ((objParam instanceof PDFArray) ||
                 (objParam instanceof PDFDict))
        {
            result = ParseContainer.createObject(objParam);
        }
        else if (objParam instanceof PDFStream)
        {
            PDFStream stm = (PDFStream) objParam;
            // Two stream classes are wrapped before being handed to ParseStream, which only sees
            // the common PDFStream type; any other PDFStream is passed through unchanged.
            if (stm instanceof FastFlateStream)
                stm = new WrapFastFlateStream( (FastFlateStream) objParam);
            else if (stm instanceof DecryptStream)
                stm = new WrapDecryptStream( (DecryptStream) objParam);
            result = new ParseStream(stm);
        }
        else if (objParam instanceof PDFRef)
        {
            result = new ParseIndirect(objParam);
        }
        return result;
    }


    /** Write out to PDF. */
    abstract public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException;

    public static class ParseBoolean extends ParseObject
    {
        /**
         * Stays false when the argument is not a Boolean.
         */
        boolean flag;

        ParseBoolean(Object objParam)
        {
            super(objParam);
            if (objParam instanceof Boolean)
                flag = ((Boolean)objParam).booleanValue();
        }

        boolean isSet() { return flag; }
        boolean isClear() { return !flag; }

        public String toString()
        {
            return flag ? "true" : "false";
        }

        /** Write out to PDF. */
        public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException
        {
            dout.writeBytes(flag ? "true" : "false");
        }
    }

    public static abstract class ParseContainer extends ParseObject implements Iterable<ParseObject>
    {
        ParseContainer(Object objParam)
        {
            super(objParam);
        }

        public static ParseObject createObject(Object objParam)
        {
            ParseObject result = null;
            if (objParam instanceof PDFArray)
                result = new ParseArray(objParam);
            else if (objParam instanceof PDFDict)
                result = new ParseDictionary(objParam);
            return result;
        }

        abstract void addChild(ParseName key, ParseObject val);
        abstract int size();
    }

    public static class ParseDictionary extends ParseContainer
    {
        /**
         * Keys are stored without their leading '/', because every access path normalizes through
         * ParseName. For example, setValue("/Length", v) and getValue("Length") address the same
         * entry. A HashMap is used, so keys are iterated and written in hash order rather than the
         * source order.
         */
        Map<String, ParseObject> map;

        ParseDictionary(Object objParam)
        {
            super(objParam);
            map = new HashMap<>();
            if (objParam instanceof PDFDict)
            {
                PDFDict d = (PDFDict) objParam;
                // The key set is cast unchecked to Set<String>; each value is converted
                // recursively, so nested dictionaries, arrays and streams are rebuilt here as
                // well.
                for (String dkey : (Set<String>) d.keySet())
                {
                    ParseName key = new ParseName(dkey);
                    ParseObject dchild = ParseObject.createObject(d.get(dkey));
                    addChild(key, dchild);
                }
            }
        }

        /**
         * Building a ParseName strips one leading '/' from the key, so the lookup works with or
         * without the slash.
         */
        ParseObject getValue(String key)
        {
            ParseName k = new ParseName(key);
            return map.get(k.getString());
        }

        void setValue(String key, ParseObject value)
        {
            ParseName k = new ParseName(key);
            map.put(k.getString(), value);
        }

        void removeValue(String key)
        {
            ParseName k = new ParseName(key);
            map.remove(k.getString());
        }

        Iterable<String> keys()
        {
            return map.keySet();
        }

        Iterable<Map.Entry<String, ParseObject>> entries()
        {
            return map.entrySet();
        }

        public String toString()
        {
            // The Separator emits nothing before the first entry and ", " before each later one,
            // giving output such as {Type:/Page, Count:3}.
            StringBuffer buf = new StringBuffer("{");
            PdfUtils.Separator separator = new PdfUtils.Separator(", ");
            for (String key : map.keySet())
            {
                buf.append(separator);
                buf.append(key);
                buf.append(":");
                buf.append(map.get(key).toString());
            }
            buf.append("}");
            return buf.toString();
        }

        int size()
        {
            return map.size();
        }

        void addChild(ParseName key, ParseObject val)
        {
            map.put(key.getString(), val);
        }

        /**
         * Iterates values only. Callers needing keys must use keys() or entries().
         */
        public Iterator<ParseObject> iterator()
        {
            return map.values().iterator();
        }

        /** Write out to PDF. */
        public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException
        {
            // No separator is written between a value and the next key. This relies on every key
            // being written as a name that starts with '/', which is a delimiter in PDF syntax.
            // For example, with one entry the output is "<</Length 42 >>".
            dout.writeBytes("<<");
            for (String key : map.keySet())
            {
                new ParseName(key).writePdf(dout, ec);
                dout.writeBytes(" ");
                map.get(key).writePdf(dout, ec);
            }
            dout.writeBytes(" >>");
        }
    }

    public static class ParseArray extends ParseContainer
    {
        List<ParseObject> arr;

        ParseArray(Object objParam)
        {
            super(objParam);
            arr = new ArrayList<ParseObject>();
            if (objParam instanceof PDFArray)
            {
                PDFArray pdfArray = (PDFArray) objParam;
                int len = pdfArray.getLength();
                for (int i = 0; i < len; i++)
                {
                    // Each element goes through createObject, so an element returned as a PDFRef
                    // becomes a ParseIndirect rather than the referenced object.
                    Object child = pdfArray.getNF(i);
                    ParseObject pchild = ParseObject.createObject(child);
                    addChild(null, pchild);
                }
            }
        }

        /**
         * Builds an array from values already converted, with no source object. Elements are kept
         * in the given order and may include nulls.
         */
        ParseArray(ParseObject[] vals)
        {
            super(null);
            arr = new ArrayList<ParseObject>();
            for (ParseObject obj : vals)
            {
                addChild(null, obj);
            }
        }


        ParseObject get(int i)
        {
            return arr.get(i);
        }

        void set(int i, ParseObject obj)
        {
            arr.set(i, obj);
        }

        void remove(int i)
        {
            arr.remove(i);
        }


        public String toString()
        {
            return PdfUtils.Separator.wrap("[", "]", arr, ", ");
        }

        int size()
        {
            return arr.size();
        }

        /**
         * The key is ignored; it exists only to satisfy the ParseContainer signature shared with
         * dictionaries.
         */
        void addChild(ParseName key, ParseObject obj)
        {
            arr.add(obj);
        }

        public Iterator<ParseObject> iterator()
        {
            return arr.iterator();
        }

        /** Write out to PDF. */
        public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException
        {
            dout.writeBytes("[");
            for (int i = 0; i < arr.size(); i++)
            {
                ParseObject elem = arr.get(i);
                // A single space goes between elements only, so three integers write as "[1 2 3]"
                // with no trailing space.
                if (i > 0)
                    dout.write(' ');
                elem.writePdf(dout, ec);
            }
            dout.writeBytes("]");
        }
    }

    public static class ParseIndirect extends ParseObject
    {
        /**
         * Both stay 0 when the argument is not a PDFRef, until set() assigns them.
         */
        int num, gen;

        ParseIndirect(Object objParam)
        {
            super(objParam);
            if (objParam instanceof PDFRef)
            {
                num = ((PDFRef)objParam).getNum();
                gen = ((PDFRef)objParam).getGen();
            }
        }

        /**
         * Changes only the reference numbers written out. The referenced object itself is
         * untouched, which lets callers renumber objects when building new output.
         */
        void set(int newNum, int newGen)
        {
            num = newNum;
            gen  = newGen;
        }

        int getNum() { return num; }
        int getGen() { return gen; }

        /** Write out to PDF. */
        public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException
        {
            // Writes a reference in the form "num gen R", for example "12 0 R".
            dout.writeBytes(String.format("%d %d R", num, gen));
        }

        /**
         * Lets a caller stream an object body directly instead of building a ParseObject first; it
         * may throw any exception.
         */
        public interface WriteBody
        {
            public void writeBody(DataOutput dout, EncryptionContext ec) throws Exception;
        }

        public void writePdfDefine(DataOutput dout, EncryptionContext ec, ParseObject obj) throws IOException
        {
            dout.writeBytes(String.format("%d %d obj\n", num, gen));
            obj.writePdf(dout, ec);
            // A ParseStream already ends with "endstream" followed by a newline, so adding a
            // newline here would leave a blank line before endobj; every other value needs one.
            if (!(obj instanceof ParseStream))
                dout.write('\n');
            dout.writeBytes("endobj\n");
        }

        public void writePdfDefine(DataOutput dout, EncryptionContext ec, WriteBody bodyWriter) throws Exception
        {
            dout.writeBytes(String.format("%d %d obj\n", num, gen));
            bodyWriter.writeBody(dout, ec);
            // Unlike the ParseObject overload, a newline is always written before endobj, whatever
            // the body writer emitted.
            dout.writeBytes("\nendobj\n");
        }
    }

    public static class ParseFloat extends ParseObject
    {
        /**
         * Float inputs are widened to double here. The value stays 0.0 for any other type.
         */
        double value;

        ParseFloat(Object objParam)
        {
            super(objParam);
            if (objParam instanceof Float)
                value = ((Float)objParam).floatValue();
            else if (objParam instanceof Double)
                value = ((Double)objParam).doubleValue();
        }

        double getFloat() { return value; }

        public String toString()
        {
            return Double.toString(value);
        }

        /** Write out to PDF. */
        public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException
        {
            // Output is narrowed back to float before formatting, so digits beyond float precision
            // are never written even when the value came from a Double.
            dout.writeBytes(PdfUtils.fltToFloatStr((float) value, 4));
        }
    }

    public static class ParseInteger extends ParseObject
    {
        /**
         * Integer and Long inputs both widen to long. Any other type leaves 0.
         */
        long value;

        ParseInteger(Object objParam)
        {
            super(objParam);
            if (objParam instanceof Integer)
                value = ((Integer)objParam).intValue();
            else if (objParam instanceof Long)
                value = ((Long)objParam).longValue();
        }

        /**
         * Creates a number that has no source object, used by ParseStream to rewrite /Length after
         * encryption.
         */
        ParseInteger(long newVal)
        {
            super(null);
            value = newVal;
        }

        long getInt() { return value; }

        public String toString()
        {
            return Long.toString(value);
        }

        /** Write out to PDF. */
        public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException
        {
            dout.writeBytes(Long.toString(value));
        }
    }

    /**
     * Stores the name without its leading '/' in str and adds it back only when printing or
     * writing, so getString() returns "Type" while getName() returns "/Type".
     */
    public static class ParseName extends ParseString
    {
        ParseName(Object objParam)
        {
            super(objParam);
            // Only one leading slash is removed; "//A" keeps "/A" as its text.
            if (str.charAt(0) == '/')
                str = str.substring(1);
        }

        public String getName()
        {
            return "/"+getString();
        }


        /**
         * Accepts the name with or without its slash. For example, for the name Type, both
         * equals("/Type") and equals("Type") return true; null gives false.
         */
        boolean equals(String name)
        {
            boolean result = false;
            if (name != null)
            {
                if (name.charAt(0) == '/')
                    name = name.substring(1);
                result = str.equals(name);
            }
            return result;
        }

        boolean equals(ParseName name)
        {
            boolean result = false;
            if (name != null)
                result = str.equals(name.str);
            return result;
        }


        public String toString()
        {
            return getName();
        }

        /**
         * Hashes on the slash-free text, matching equals(ParseName). Dictionary maps key on plain
         * Strings, though, so map lookups do not use this method.
         */
        public int hashCode()
        {
            return str.hashCode();
        }


        /** Write out to PDF. */
        public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException
        {
            // The bare text goes through PdfUtils.encodeName before the slash is prepended.
            dout.writeBytes("/"+PdfUtils.encodeName(str));
        }
    }

    public static class ParseString extends ParseObject
    {
        String str;

        ParseString(Object objParam)
        {
            super(objParam);
            // str stays null for any other argument type, including null.
            if (objParam instanceof String)
                str = (String)objParam;
            else if (objParam instanceof PDFString)
                str = ((PDFString)objParam).getString();
        }

        public String getString()
        {
            return str;
        }

        public void setString(String s)
        {
            str = s;
        }

        public String toString()
        {
            return str;
        }

        /**
         * Matches only a java.lang.String with equal text; any other argument returns false,
         * including another ParseString.
         */
        public boolean equals(Object obj)
        {
            if (obj instanceof String)
                return str.equals(obj);
            return false;
        }

        /** Write out to PDF. */
        public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException
        {
            // When a context is supplied, it controls how the string is written, including any
            // encryption; otherwise the text is encoded directly by PdfUtils.encodeText.
            if (ec != null)
                ec.writePdfString(str, dout);
            else
                dout.writeBytes(PdfUtils.encodeText(str, null, false));
        }
    }

    public static class ParseStream extends ParseObject
    {
        ParseDictionary streamMap;
        byte[] streamData;
        /**
         * Starts at 0 and is not changed by any method here.
         */
        long readLen = 0;

        ParseStream(Object objParam)
        {
            super(objParam);
            // A null source produces an empty stream with an empty dictionary and null data, for
            // callers that fill both in later.
            if (objParam == null)
            {
                streamMap = new ParseDictionary(null);
            }
            else if (objParam instanceof PDFStream)
            {
                PDFStream inputStream = (PDFStream) objParam;
                streamMap = new ParseDictionary(inputStream.getDict());
                int len = 0;
                // The data is read only when /Length is a direct Integer greater than zero. Any
                // other value leaves streamData null, and writePdf then emits an empty stream
                // body.
                Object lenObj = inputStream.getDict().lookup("/Length");
                if (lenObj instanceof Integer)
                    len = ((Integer)lenObj).intValue();
                if (len > 0)
                {
                    streamData = new byte[len];
                    try
                    {
                        // An IOException is ignored, so streamData keeps its full length with
                        // whatever bytes were filled before the failure.
                        inputStream.read(streamData, 0, len);
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }

        ParseDictionary getDictionary()
        {
            return streamMap;
        }

        byte[] getData()
        {
            return streamData;
        }

        void setData(byte[] data)
        {
            streamData = data;
        }

        public String toString()
        {
            String result = null;
            // Returns null for missing or empty data; otherwise it decodes the bytes as UTF-8, and
            // any decoding exception also yields null.
            if ((streamData != null) && (streamData.length > 0))
            {
                try
                {
                    result = new String(streamData, "UTF-8").toString();
                }
                catch (Exception e)
                {
                }
            }
            return result;
        }

        /** Write out to PDF. */
        public void writePdf(DataOutput dout, EncryptionContext ec) throws IOException
        {
            // Encryption replaces streamData itself, so after this call getData returns the
            // encrypted bytes. /Length is then reset to the new size, because encrypted output can
            // differ in length from the input.
            if ((ec != null) && ec.isEncrypting() && (streamData != null))
            {
                streamData = ec.encryptData(streamData);
                streamMap.setValue("/Length", new ParseInteger(streamData.length));
            }
            streamMap.writePdf(dout, ec);
            // The dictionary, then a newline and "stream" keyword, then the raw bytes and
            // "endstream". The newline written before endstream is extra to the counted /Length.
            dout.writeBytes("\nstream\n");
            if (streamData != null)
                dout.write(streamData, 0, streamData.length);
            dout.writeBytes("\nendstream\n");
        }
    }
}
