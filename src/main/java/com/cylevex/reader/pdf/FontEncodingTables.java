/*
 * Builds six 256-entry glyph-name tables for simple fonts once, at class initialization, by
 * passing packed strings to unpack. Each string is a list of single-space-separated tokens: a
 * token starting with a digit sets the code for the next name, and each name is stored at the
 * current code, which then advances by one. Codes no run reaches stay null. The arrays are shared
 * static objects, so a write into one is seen by every user of that table.
 */
package com.cylevex.reader.pdf;

/**
 * The simple-font encodings: 256 glyph names each, null for an unused code. Packed as runs of names;
 * a number starts a run at that code. Standard, Symbol and ZapfDingbats come from the Adobe Core14 AFMs,
 * WinAnsi, MacRoman and MacExpert from the PDF reference tables.
 */
class FontEncodingTables {

	/**
	 * The first run fills codes 32 through 126, space through asciitilde, and 127 to 160 stay
	 * null. The run from 161 ends with fl at 175, so 176 is null until the run at 177 starts with
	 * endash.
	 */
	static final String[] standardEncoding = unpack(
		"32 space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft parenright " +
		"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
		"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
		"bracketleft backslash bracketright asciicircum underscore quoteleft a b c d e f g h i j k l m n o p " +
		"q r s t u v w x y z braceleft bar braceright asciitilde 161 exclamdown cent sterling fraction yen " +
		"florin section currency quotesingle quotedblleft guillemotleft guilsinglleft guilsinglright fi fl " +
		"177 endash dagger daggerdbl periodcentered 182 paragraph bullet quotesinglbase quotedblbase " +
		"quotedblright guillemotright ellipsis perthousand 191 questiondown 193 grave acute circumflex tilde " +
		"macron breve dotaccent dieresis 202 ring cedilla 205 hungarumlaut ogonek caron emdash 225 AE 227 " +
		"ordfeminine 232 Lslash Oslash OE ordmasculine 241 ae 245 dotlessi 248 lslash oslash oe germandbls");

	/**
	 * Example of a gap: 128 Euro, then 130 quotesinglbase, so 129 stays null; later 158 zcaron is
	 * followed by Ydieresis at 159 and space at 160. space and hyphen occur twice (32 and 160, 45
	 * and 173), so a name can belong to more than one code.
	 */
	static final String[] winAnsiEncoding = unpack(
		"32 space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright " +
		"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
		"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
		"bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r " +
		"s t u v w x y z braceleft bar braceright asciitilde 128 Euro 130 quotesinglbase florin quotedblbase " +
		"ellipsis dagger daggerdbl circumflex perthousand Scaron guilsinglleft OE 142 Zcaron 145 quoteleft " +
		"quoteright quotedblleft quotedblright bullet endash emdash tilde trademark scaron guilsinglright oe " +
		"158 zcaron Ydieresis space exclamdown cent sterling currency yen brokenbar section dieresis " +
		"copyright ordfeminine guillemotleft logicalnot hyphen registered macron degree plusminus twosuperior " +
		"threesuperior acute mu paragraph periodcentered cedilla onesuperior ordmasculine guillemotright " +
		"onequarter onehalf threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE " +
		"Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve " +
		"Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn " +
		"germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex " +
		"edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde odieresis " +
		"divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis");

	/**
	 * The run from 128 starts at Adieresis. The run at 196 holds only florin, so 197 and 198 stay
	 * null and the run at 199 puts space at 202, a second code for that name besides 32.
	 */
	static final String[] macRomanEncoding = unpack(
		"32 space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright " +
		"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
		"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
		"bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r " +
		"s t u v w x y z braceleft bar braceright asciitilde 128 Adieresis Aring Ccedilla Eacute Ntilde " +
		"Odieresis Udieresis aacute agrave acircumflex adieresis atilde aring ccedilla eacute egrave " +
		"ecircumflex edieresis iacute igrave icircumflex idieresis ntilde oacute ograve ocircumflex odieresis " +
		"otilde uacute ugrave ucircumflex udieresis dagger degree cent sterling section bullet paragraph " +
		"germandbls registered copyright trademark acute dieresis 174 AE Oslash 177 plusminus 180 yen mu 187 " +
		"ordfeminine ordmasculine 190 ae oslash questiondown exclamdown logicalnot 196 florin 199 " +
		"guillemotleft guillemotright ellipsis space Agrave Atilde Otilde OE oe endash emdash quotedblleft " +
		"quotedblright quoteleft quoteright divide 216 ydieresis Ydieresis fraction currency guilsinglleft " +
		"guilsinglright fi fl daggerdbl periodcentered quotesinglbase quotedblbase perthousand Acircumflex " +
		"Ecircumflex Aacute Edieresis Egrave Iacute Icircumflex Idieresis Igrave Oacute Ocircumflex 241 " +
		"Ograve Uacute Ucircumflex Ugrave dotlessi circumflex tilde macron breve dotaccent ring cedilla " +
		"hungarumlaut ogonek caron");

	/**
	 * Many codes are left out: after 61 threequartersemdash the next run starts at 63, so 62 is
	 * null, and the run at 68 is followed by one at 71, leaving 69 and 70 null.
	 */
	static final String[] macExpertEncoding = unpack(
		"32 space exclamsmall Hungarumlautsmall centoldstyle dollaroldstyle dollarsuperior ampersandsmall " +
		"Acutesmall parenleftsuperior parenrightsuperior twodotenleader onedotenleader comma hyphen period " +
		"fraction zerooldstyle oneoldstyle twooldstyle threeoldstyle fouroldstyle fiveoldstyle sixoldstyle " +
		"sevenoldstyle eightoldstyle nineoldstyle colon semicolon 61 threequartersemdash 63 questionsmall 68 " +
		"Ethsmall 71 onequarter onehalf threequarters oneeighth threeeighths fiveeighths seveneighths " +
		"onethird twothirds 86 ff fi fl ffi ffl parenleftinferior 93 parenrightinferior Circumflexsmall " +
		"hypheninferior Gravesmall Asmall Bsmall Csmall Dsmall Esmall Fsmall Gsmall Hsmall Ismall Jsmall " +
		"Ksmall Lsmall Msmall Nsmall Osmall Psmall Qsmall Rsmall Ssmall Tsmall Usmall Vsmall Wsmall Xsmall " +
		"Ysmall Zsmall colonmonetary onefitted rupiah Tildesmall 129 asuperior centsuperior 135 Aacutesmall " +
		"Agravesmall Acircumflexsmall Adieresissmall Atildesmall Aringsmall Ccedillasmall Eacutesmall " +
		"Egravesmall Ecircumflexsmall Edieresissmall Iacutesmall Igravesmall Icircumflexsmall Idieresissmall " +
		"Ntildesmall Oacutesmall Ogravesmall Ocircumflexsmall Odieresissmall Otildesmall Uacutesmall " +
		"Ugravesmall Ucircumflexsmall Udieresissmall 161 eightsuperior fourinferior threeinferior sixinferior " +
		"eightinferior seveninferior Scaronsmall 169 centinferior twoinferior 172 Dieresissmall 174 " +
		"Caronsmall osuperior fiveinferior 178 commainferior periodinferior Yacutesmall 182 dollarinferior " +
		"185 Thornsmall 187 nineinferior zeroinferior Zcaronsmall AEsmall Oslashsmall questiondownsmall " +
		"oneinferior Lslashsmall 201 Cedillasmall 207 OEsmall figuredash hyphensuperior 214 exclamdownsmall " +
		"216 Ydieresissmall 218 onesuperior twosuperior threesuperior foursuperior fivesuperior sixsuperior " +
		"sevensuperior ninesuperior zerosuperior 228 esuperior rsuperior tsuperior 233 isuperior ssuperior " +
		"dsuperior 241 lsuperior Ogoneksmall Brevesmall Macronsmall bsuperior nsuperior msuperior " +
		"commasuperior periodsuperior Dotaccentsmall Ringsmall");

	/**
	 * Codes 127 through 159 stay null, since the next run starts at 160 with Euro.
	 */
	static final String[] symbolEncoding = unpack(
		"32 space exclam universal numbersign existential percent ampersand suchthat parenleft parenright " +
		"asteriskmath plus comma minus period slash zero one two three four five six seven eight nine colon " +
		"semicolon less equal greater question congruent Alpha Beta Chi Delta Epsilon Phi Gamma Eta Iota " +
		"theta1 Kappa Lambda Mu Nu Omicron Pi Theta Rho Sigma Tau Upsilon sigma1 Omega Xi Psi Zeta " +
		"bracketleft therefore bracketright perpendicular underscore radicalex alpha beta chi delta epsilon " +
		"phi gamma eta iota phi1 kappa lambda mu nu omicron pi theta rho sigma tau upsilon omega1 omega xi " +
		"psi zeta braceleft bar braceright similar 160 Euro Upsilon1 minute lessequal fraction infinity " +
		"florin club diamond heart spade arrowboth arrowleft arrowup arrowright arrowdown degree plusminus " +
		"second greaterequal multiply proportional partialdiff bullet divide notequal equivalence approxequal " +
		"ellipsis arrowvertex arrowhorizex carriagereturn aleph Ifraktur Rfraktur weierstrass circlemultiply " +
		"circleplus emptyset intersection union propersuperset reflexsuperset notsubset propersubset " +
		"reflexsubset element notelement angle gradient registerserif copyrightserif trademarkserif product " +
		"radical dotmath logicalnot logicaland logicalor arrowdblboth arrowdblleft arrowdblup arrowdblright " +
		"arrowdbldown lozenge angleleft registersans copyrightsans trademarksans summation parenlefttp " +
		"parenleftex parenleftbt bracketlefttp bracketleftex bracketleftbt bracelefttp braceleftmid " +
		"braceleftbt braceex 241 angleright integral integraltp integralex integralbt parenrighttp " +
		"parenrightex parenrightbt bracketrighttp bracketrightex bracketrightbt bracerighttp bracerightmid " +
		"bracerightbt");

	/**
	 * The names are the font's own glyph names, none starting with a digit. The run at 128 holds
	 * fourteen names (a89 through a96), filling 128 through 141; 142 to 160 stay null until the
	 * run at 161.
	 */
	static final String[] zapfDingbatsEncoding = unpack(
		"32 space a1 a2 a202 a3 a4 a5 a119 a118 a117 a11 a12 a13 a14 a15 a16 a105 a17 a18 a19 a20 a21 a22 a23 " +
		"a24 a25 a26 a27 a28 a6 a7 a8 a9 a10 a29 a30 a31 a32 a33 a34 a35 a36 a37 a38 a39 a40 a41 a42 a43 a44 " +
		"a45 a46 a47 a48 a49 a50 a51 a52 a53 a54 a55 a56 a57 a58 a59 a60 a61 a62 a63 a64 a65 a66 a67 a68 a69 " +
		"a70 a71 a72 a73 a74 a203 a75 a204 a76 a77 a78 a79 a81 a82 a83 a84 a97 a98 a99 a100 128 a89 a90 a93 " +
		"a94 a91 a92 a205 a85 a206 a86 a87 a88 a95 a96 161 a101 a102 a103 a104 a106 a107 a108 a112 a111 a110 " +
		"a109 a120 a121 a122 a123 a124 a125 a126 a127 a128 a129 a130 a131 a132 a133 a134 a135 a136 a137 a138 " +
		"a139 a140 a141 a142 a143 a144 a145 a146 a147 a148 a149 a150 a151 a152 a153 a154 a155 a156 a157 a158 " +
		"a159 a160 a161 a163 a164 a196 a165 a192 a166 a167 a168 a169 a170 a171 a172 a173 a162 a174 a175 a176 " +
		"a177 a178 a179 a193 a180 a199 a181 a200 a182 241 a201 a183 a184 a197 a185 a194 a198 a186 a195 a187 " +
		"a188 a189 a190 a191");

	/**
	 * Rules for the packed string: tokens are separated by exactly one space, since an empty token
	 * would fail on charAt(0) during class initialization; no name may start with a digit, as it
	 * would be read as a code; and no run may pass code 255, the last index of the array. Example:
	 * 32 space exclam stores space at 32 and exclam at 33, leaving the code at 34. A number lower
	 * than the current code would overwrite earlier names.
	 */
	private static String[] unpack(String s) {
		String[] enc = new String[256];
		int code = 0;
		for (String tok : s.split(" ")) {
			if (tok.charAt(0) >= '0' && tok.charAt(0) <= '9') {
				code = Integer.parseInt(tok);
			} else {
				enc[code++] = tok;
			}
		}
		return enc;
	}
}
