package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.XRef;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * encapsulates the callbacks used for encrypting an object
 */
public class EncryptionContext {

	private XRef _xref;
	//object number of object being encrypted
	private int _num;
	//generation number of object being encrypted;
	private int _gen;
	
	/**
	 * Object number and generation are passed with every encrypt and encode call for this object.
	 */
	EncryptionContext(XRef xref, int objNum, int objGen)	{
		_xref = xref; _num = objNum; _gen = objGen;
	}
	
	public XRef getXRef() {
		return _xref;
	}
	
	public boolean isEncrypting()
	{
		return _xref.isEncrypted();
	}

	public byte[] encryptData(byte[] data)
	{
		
		return _xref.encryptData(data, _num, _gen);		
	}
	
	/** encode text string and write as PDF string to dos */
	public void writePdfString(String str, DataOutput dos) throws IOException
	{
		final byte[] LP_RP = {'(', ')'};
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try	{
			baos.write(LP_RP[0]);
			byte[] dataOut = _xref.encodeText(str, _num, _gen);
			baos.write(dataOut);
			baos.write(LP_RP[1]);
			dataOut = baos.toByteArray();
			dos.write(dataOut);
		}
		catch (IOException e)	{
			// On failure the empty string () is written instead. dos receives nothing from the
			// failed attempt, since it is written only after the buffer is complete.
			dos.write(LP_RP);
		}
	}
	
	/** write long integer as a PDF date */	
	public void writePdfLongDate(long date, DataOutput dos) throws IOException
	{
		final byte[] LP_RP = {'(', ')'};
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try	{
			String str = PdfUtils.longToPdfDate(date);
			baos.write(LP_RP[0]);
			// Unlike writePdfString, encodeText is skipped when not encrypted, and the date is
			// written as raw getBytes output.
			if (_xref.isEncrypted()) {
				byte[] dataOut = _xref.encodeText(str, _num, _gen);
				baos.write(dataOut);
			}
			else 
				baos.write(str.getBytes());
			baos.write(LP_RP[1]);
			byte[] dataOut = baos.toByteArray();
			dos.write(dataOut);
		}
		catch (IOException e)	{
			dos.write(LP_RP);
		}
	}
}
