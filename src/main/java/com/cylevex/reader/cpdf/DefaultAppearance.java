/*
 * Parses a default-appearance operator string into text colour, font size, font name and leading,
 * which the getters expose after parse runs. Commands come from GraphicsParser, and each
 * operator's operands are read backward with getPrevOperand, so the last operand comes out first.
 * A successful parse always sets a colour but leaves size, name and leading null when their
 * operators are absent; only a thrown exception triggers setDefaults.
 */
package com.cylevex.reader.cpdf;

class DefaultAppearance {
	private String parsedString;
	private String fontName;
	private PdfColor textColor;
	private Float fontSize;
	private Integer leading;
	
	String getParsedString() {
		return parsedString;
	}

	String getFontName() {
		return fontName;
	}

	PdfColor getTextColor() {
		return textColor;
	}

	Float getFontSize() {
		return fontSize;
	}

	Integer getLeading() {
		return leading;
	}

	void parse(String appearance)  {
		parsedString = appearance;
		try {
			GraphicsParser gp = new GraphicsParser(parsedString);
			GraphicsCommand cmd = gp.getNextCommand();
			while (cmd != null) {
				String operation = cmd.getOperation();
				if (operation.equals("rg")) {
					// Operands come out in reverse, so rg yields blue, then green, then red, and
					// each may arrive as Integer or Float.
					Object obj = cmd.getPrevOperand();
					float blueLevel = obj instanceof Integer ? ((Integer) obj).intValue() :
															   ((Float) obj).floatValue();
					obj = cmd.getPrevOperand();
					float greenLevel = obj instanceof Integer ? ((Integer) obj).intValue() :
																((Float) obj).floatValue();
					obj = cmd.getPrevOperand();
					float redLevel = obj instanceof Integer ? ((Integer) obj).intValue() :
															  ((Float) obj).floatValue();
					textColor = new PdfColor((double) redLevel, (double) greenLevel, (double) blueLevel);
				} else if (operation.equals("g")) {
					Object obj = cmd.getPrevOperand();
					float grayLevel = (obj instanceof Integer ? ((Integer) obj).intValue() :
																((Float) obj).floatValue());
					// Example: gray 0.5 gives 127, producing opaque 0xFF7F7F7F.
					int grayLevelInt = (int)(grayLevel * 255);
					int color = 0xFF << 24 | grayLevelInt << 16 | grayLevelInt << 8 |
							grayLevelInt;
					textColor = new PdfColor(color);
				}  else if (operation.equals("Tf")) {
					Object obj = cmd.getPrevOperand();
					fontSize = (obj instanceof Integer ? 
								(float)((Integer) obj).intValue() :
								((Float) obj).floatValue());
					// The font name operand comes before the size. Its leading slash is dropped,
					// and a name without one leaves fontName unchanged.
					String fontStr = (String) cmd.getPrevOperand();
					if (fontStr.startsWith("/")) {
						fontName = fontStr.substring(1);
					}
				}  else if (operation.equals("TL")) {
					Object obj = cmd.getPrevOperand();
					float leadingFloat = (obj instanceof Integer ? 
								           ((Integer) obj).intValue() :
								           ((Float) obj).floatValue());
					// Leading is stored scaled by 100 as an int, so 14.5 becomes 1450.
					leading = new Integer((int)(leadingFloat * 100));
				}
				cmd = gp.getNextCommand();
			 }
			// Falls back to opaque black when no colour operator was found.
			if (textColor == null)
				textColor = new PdfColor(0xFF << 24 | 0 << 16 | 0 << 8 | 0);
		} catch (Exception e) {
			setDefaults();
		}
	}

	/**
	 * Fills only fields that are still null and keeps any values parsed before the exception; a
	 * zero font size is also replaced by 12.
	 */
	private void setDefaults() {
		if (textColor == null)
			textColor = new PdfColor(0);
		if (fontSize == null || fontSize.floatValue() == 0f)
			fontSize = new Float(12f);
		if (fontName == null)
			fontName = "Helvetica";
		if (leading == null)
			leading = new Integer(0);
	}
}
