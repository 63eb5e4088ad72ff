/*
 * Splits a content string into commands, each made of the numbers and names that come before one
 * operator token. index persists between calls, so each getNextCommand reads on from where the
 * last one stopped and returns null at the end.
 */
package com.cylevex.reader.cpdf;

class GraphicsParser
{
	private byte[] data;
	private int index;

	GraphicsParser(String content)
	{
		data = content.getBytes();
	}

	GraphicsCommand getNextCommand()
	{
		GraphicsCommand cmd = new GraphicsCommand();
		int b;

		while (index < data.length) {
			b = data[index];
			if (Character.isDigit(b) || b == '-' || b == '+' || b == '.')
				cmd.addOperand(parseDigits());
			else if (Character.isWhitespace(b))
				index++;
			else {
				if (b != '/') {
					cmd.setOperation(parseChars());
					break;
				}
				//parse the name operand
				cmd.addOperand(parseChars());
			}
		}
		
		// Operands left at the end with no operator after them are dropped, and null is returned.
		if (cmd.getOperation() == null)
			cmd = null;

		return cmd;
	}

	/**
	 * Reads an optional sign, then digits and '.', returning a Float if a '.' appeared and an
	 * Integer otherwise. For example, "-1.5" gives Float -1.5 and "12" gives Integer 12.
	 */
	Number parseDigits()
	{
		int start = index;
		int b;
		boolean isReal = false;

		b = data[index] & 0xff;
		if (b == '-' || b == '+') {
			index++;
			b = index < data.length ? data[index] & 0xff : ' ';
		}
		if (b == '.') {
			isReal = true;
			index++;
			b = index < data.length ? data[index] & 0xff : ' ';
		}
		while (Character.isDigit(b)) {
			index++;
			if (index == data.length)
				break;
			b = data[index] & 0xff;
			if (b == '.') {
				isReal = true;
				index++;
				if (index == data.length)
					break;
				b = data[index] & 0xff;
			}
		}
		// cast keeps the Integer result from being promoted to Float
		return isReal ? (Number) Float.valueOf(new String(data,start,index-start)) :
				Integer.valueOf(new String(data,start,index-start));
	}

	/**
	 * Reads up to the next whitespace or the end of the data; a name keeps its leading '/'.
	 */
	String parseChars()
	{
		int start = index;
		int b;

		b = data[index] & 0xff;
		while (!Character.isWhitespace(b)) {
			index++;
			if (index == data.length)
				break;
			b = data[index] & 0xff;
		}
		return (new String(data,start,index-start));
	}
}
