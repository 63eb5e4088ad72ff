package com.cylevex.reader.pdf;

/**
 * Reports failure to open a PDF file.
 */
public class OpenFileException extends PDFException
{
	private static final long serialVersionUID = 1L;

	OpenFileException(String message)
	{
		super(message);
	}
}
