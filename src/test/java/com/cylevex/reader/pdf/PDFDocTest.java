/*
 * Builds small PDF files byte by byte, writes them to temporary files or wraps them in MemStream,
 * and opens them with PDFDoc to check what it reports. The Pdf helper records each object's byte
 * offset as it writes it, so finish can emit a cross-reference table that matches. encrypt must
 * run on a Pdf before any string or stream is written, because str and crypt read the fileKey and
 * aes it sets. The fixtures threePages, encryptedDoc and linkedDoc build the documents.
 * assertThreePages and assertOpened repeat the same checks over several ways of opening them.
 */
package com.cylevex.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.Deflater;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opening documents the way the program opens them (a path, or a buffer for loadMem) and reading
 * what a user sees: page count and sizes, outline, link targets, and the password check.
 */
public class PDFDocTest {
	/**
	 * Each test gets a fresh directory, which is removed after the test; file() creates its files
	 * there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * ISO-8859-1 turns each char 0-255 into exactly one byte, so a string's length equals its byte
	 * count and the recorded offsets stay exact.
	 */
	private static byte[] latin1(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A PDF written object by object, with its own numbers; optionally encrypted. */
	private static class Pdf {
		/**
		 * Holds the whole file so far; its size is the offset of the next byte, which obj and
		 * stream record as the object's position.
		 */
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * Maps object number to the offset of its "N 0 obj" line; sorted so lastKey gives the
		 * highest number for /Size.
		 */
		final TreeMap<Integer, Integer> offsets = new TreeMap<Integer, Integer>();
		/**
		 * Null while the file is unencrypted; encrypt fills it with the 16-byte file key that
		 * crypt derives per-object keys from.
		 */
		byte[] fileKey;
		/**
		 * Picks AES-CBC over RC4 in crypt and adds the salt to each object's key.
		 */
		boolean aes;

		Pdf() {
			// The second line carries four bytes above 127 after the percent sign, all written as
			// single bytes by latin1.
			write("%PDF-1.5\n%\u00e2\u00e3\u00cf\u00d3\n");
		}

		void write(String s) {
			byte[] b = latin1(s);
			out.write(b, 0, b.length);
		}

		void obj(int num, String body) {
			// Recorded before writing, so the offset points at "num 0 obj"; writing the same
			// number twice keeps only the later offset.
			offsets.put(num, out.size());
			write(num + " 0 obj\n" + body + "\nendobj\n");
		}

		/** A stream object; entries go inside its dictionary after /Length. */
		void stream(int num, String entries, byte[] data) {
			offsets.put(num, out.size());
			// The data is written unchanged and /Length is its raw size, so callers must compress
			// or encrypt the bytes before passing them.
			write(num + " 0 obj\n<< /Length " + data.length + " " + entries + " >>\nstream\n");
			out.write(data, 0, data.length);
			write("\nendstream\nendobj\n");
		}

		/** A string of object num as hex, encrypted when the file is. */
		String str(int num, String s) throws Exception {
			// Encrypted with the key of its own object number, so the string only decrypts when
			// read as part of object num.
			byte[] b = fileKey == null ? latin1(s) : crypt(num, latin1(s));
			StringBuilder sb = new StringBuilder("<");
			// Hex form needs no escaping, so titles with parentheses or arbitrary encrypted bytes
			// can be written as they are.
			for (byte x : b) sb.append(String.format("%02x", x & 0xff));
			return sb.append('>').toString();
		}

		/**
		 * Derives the object key from fileKey, the low three bytes of num in little-endian order,
		 * and two zero generation bytes, plus "sAlT" for AES. It hashes them with MD5 and keeps
		 * min(key length + 5, 16) bytes. With a 16-byte file key, 21 bytes are hashed (25 with the
		 * salt) and 16 bytes are kept.
		 */
		byte[] crypt(int num, byte[] data) throws Exception {
			byte[] msg = new byte[fileKey.length + 9];
			System.arraycopy(fileKey, 0, msg, 0, fileKey.length);
			int n = fileKey.length;
			msg[n++] = (byte) num;
			msg[n++] = (byte) (num >> 8);
			msg[n++] = (byte) (num >> 16);
			// The generation is always 0 because every object here is written as generation 0.
			msg[n++] = 0;
			msg[n++] = 0;
			if (aes) {
				System.arraycopy(latin1("sAlT"), 0, msg, n, 4);
				n += 4;
			}
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(msg, 0, n);
			byte[] key = new byte[Math.min(fileKey.length + 5, 16)];
			System.arraycopy(md5.digest(), 0, key, 0, key.length);
			if (!aes) return rc4(key, data);
			// The IV is fixed and put in front of the ciphertext, where the reader takes the first
			// 16 bytes as IV. With PKCS5 padding, a 15-byte string becomes 16 bytes of ciphertext
			// plus 16 of IV, 32 in all.
			byte[] iv = latin1("0123456789abcdef");
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] enc = c.doFinal(data);
			byte[] res = new byte[16 + enc.length];
			System.arraycopy(iv, 0, res, 0, 16);
			System.arraycopy(enc, 0, res, 16, enc.length);
			return res;
		}

		/** A classic cross-reference table (20-byte entries) and trailer. */
		byte[] finish(String trailer) {
			// The table starts at the current end of the file; the same number is written after
			// startxref.
			int xref = out.size();
			// One entry per number from 0 to the highest. threePages ends at 9, so /Size is 10,
			// and the unused 7 and 8 get free entries.
			int size = offsets.lastKey() + 1;
			// Each entry is 20 bytes: ten digits, a space, five digits, a space, the type letter,
			// then CR LF.
			write("xref\n0 " + size + "\n0000000000 65535 f\r\n");
			for (int i = 1; i < size; i++) {
				Integer off = offsets.get(i);
				// Missing numbers are written as free entries, so the n-th row always belongs to
				// object n.
				write(off == null ? "0000000000 65535 f\r\n" : String.format("%010d 00000 n\r\n", off));
			}
			write("trailer\n<< /Size " + size + " " + trailer + " >>\nstartxref\n" + xref + "\n%%EOF\n");
			return out.toByteArray();
		}
	}

	/**
	 * Key schedule, then keystream XORed onto the data; the operation is its own inverse, so the
	 * same call encrypts and decrypts. The & 0xff turns signed Java bytes into 0-255.
	 */
	private static byte[] rc4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int k = 0, x = 0, y = 0; k < data.length; k++) {
			x = (x + 1) & 0xff;
			y = (y + s[x]) & 0xff;
			int t = s[x]; s[x] = s[y]; s[y] = t;
			out[k] = (byte) (data[k] ^ s[(s[x] + s[y]) & 0xff]);
		}
		return out;
	}

	/**
	 * padded() fills a 32-byte password block from the start of this table.
	 */
	private static final byte[] PAD = {
		0x28, (byte) 0xbf, 0x4e, 0x5e, 0x4e, 0x75, (byte) 0x8a, 0x41, 0x64, 0x00, 0x4e, 0x56, (byte) 0xff, (byte) 0xfa,
		0x01, 0x08, 0x2e, 0x2e, 0x00, (byte) 0xb6, (byte) 0xd0, 0x68, 0x3e, (byte) 0x80, 0x2f, 0x0c, (byte) 0xa9,
		(byte) 0xfe, 0x64, 0x53, 0x69, 0x7a };

	/**
	 * Password bytes first, then as many PAD bytes as fit: "user" gives 4 bytes followed by the
	 * first 28 of PAD. Only passwords of at most 32 bytes fit.
	 */
	private static byte[] padded(String pw) {
		byte[] b = new byte[32];
		byte[] p = latin1(pw);
		System.arraycopy(p, 0, b, 0, p.length);
		System.arraycopy(PAD, 0, b, p.length, 32 - p.length);
		return b;
	}

	/**
	 * Hashes the parts one after another, the same as hashing their concatenation.
	 */
	private static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (byte[] p : parts) md5.update(p);
		return md5.digest();
	}

	/** RC4 over 20 keys, key XOR 0..19, as revision 3 does for O and U. */
	private static byte[] rc4Rounds(byte[] key, byte[] data) {
		// Round 0 uses the key itself, since XOR with 0 changes nothing; rounds 1 to 19 each use
		// the key XORed with the round number.
		for (int i = 0; i < 20; i++) {
			byte[] k = new byte[key.length];
			for (int j = 0; j < k.length; j++) k[j] = (byte) (key[j] ^ i);
			data = rc4(k, data);
		}
		return data;
	}

	/**
	 * Same hex form as Pdf.str, but never encrypted, for the /Encrypt and /ID values the reader
	 * must see as they are.
	 */
	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder("<");
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.append('>').toString();
	}

	/**
	 * Sets up the standard security handler (revision 3, 128-bit key) on pdf and returns the
	 * /Encrypt dictionary, for RC4 (V2) or AES (V4 with AESV2 crypt filters).
	 */
	private static String encrypt(Pdf pdf, boolean aes, String userPw, String ownerPw, int perms, byte[] id)
			throws Exception {
		// MD5 of the padded owner password, rehashed 50 more times (51 hashes in all); all 16
		// bytes become the key that hides the user password in O.
		byte[] ownerHash = md5(padded(ownerPw));
		for (int i = 0; i < 50; i++) ownerHash = md5(ownerHash);
		byte[] o = rc4Rounds(ownerHash, padded(userPw));
		// /P as four little-endian bytes: -64 gives c0 ff ff ff.
		byte[] p = { (byte) perms, (byte) (perms >> 8), (byte) (perms >> 16), (byte) (perms >> 24) };
		// The file key hashes the padded user password, O, P and the first ID string in this
		// order, then is rehashed 50 times; the reader must arrive at the same 16 bytes from the
		// password it is given.
		byte[] key = md5(padded(userPw), o, p, id);
		for (int i = 0; i < 50; i++) key = md5(key);
		byte[] u = new byte[32];
		// U is MD5 of PAD and the ID, run through the 20 RC4 rounds; only its first 16 of 32 bytes
		// are set, the rest stay zero.
		System.arraycopy(rc4Rounds(key, md5(PAD, id)), 0, u, 0, 16);
		// From here on, str and crypt on this pdf encrypt, so every object written later is
		// encrypted with this key.
		pdf.fileKey = key;
		pdf.aes = aes;
		// /R follows the cipher: 4 for AES with crypt filters under /V 4, 3 for RC4 under /V 2.
		String common = "/Filter /Standard /R " + (aes ? 4 : 3) + " /O " + hex(o) + " /U " + hex(u) + " /P " + perms;
		return aes ? "<< " + common + " /V 4 /Length 128 /StmF /StdCF /StrF /StdCF"
				+ " /CF << /StdCF << /CFM /AESV2 /Length 16 /AuthEvent /DocOpen >> >> >>"
				: "<< " + common + " /V 2 /Length 128 >>";
	}

	private File file(byte[] data) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * Deflater's default output is zlib-wrapped, which is what /FlateDecode reads. One deflate
	 * call fills a buffer 64 bytes larger than the input, and the result is trimmed to the n bytes
	 * produced.
	 */
	private static byte[] deflate(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		byte[] buf = new byte[data.length + 64];
		int n = d.deflate(buf);
		byte[] res = new byte[n];
		System.arraycopy(buf, 0, res, 0, n);
		return res;
	}

	/**
	 * Three pages in a two-level tree: the media box and rotation are inherited, page 3 has its
	 * own crop box and /Rotate. A kid that leads back to the root is left out. The form dictionary
	 * is indirect.
	 */
	private static Pdf threePages() {
		// The root has page 3 and the intermediate node 4 as kids. Node 4 holds pages 5 and 6,
		// plus a reference back to node 2 that its /Count of 2 leaves out. Objects 7 and 8 are
		// never written.
		Pdf pdf = new Pdf();
		pdf.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm 9 0 R >>");
		pdf.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 3 /MediaBox [0 0 612 792] >>");
		pdf.obj(3, "<< /Type /Page /Parent 2 0 R >>");
		pdf.obj(4, "<< /Type /Pages /Parent 2 0 R /Kids [5 0 R 6 0 R 2 0 R] /Count 2 /Rotate 90 >>");
		pdf.obj(5, "<< /Type /Page /Parent 4 0 R /MediaBox [0 0 595.5 842] >>");
		pdf.obj(6, "<< /Type /Page /Parent 4 0 R /CropBox [36 36 576 756] /Rotate -90 >>");
		pdf.obj(9, "<< /Fields [] /DA (/Helv 0 Tf 0 g) >>");
		return pdf;
	}

	private static void assertThreePages(PDFDoc doc) {
		// Sizes are in hundredths of a point. Page 1 inherits 612 x 792, giving 61200 x 79200;
		// page 2 has 595.5, giving 59550. Page 3 takes its crop box, 576-36 = 540 by 756-36 = 720,
		// giving 54000 x 72000.
		assertEquals(3, doc.getNumPages());
		assertEquals(61200, doc.getPageCropWidth(1));
		assertEquals(79200, doc.getPageCropHeight(1));
		assertEquals(0, doc.getPageRotate(1));
		assertEquals(59550, doc.getPageCropWidth(2));
		assertEquals(84200, doc.getPageCropHeight(2));
		// Page 2 inherits /Rotate 90 from node 4, and page 3's own -90 is reported as 270.
		assertEquals(90, doc.getPageRotate(2));
		assertEquals(54000, doc.getPageCropWidth(3));
		assertEquals(72000, doc.getPageCropHeight(3));
		assertEquals(270, doc.getPageRotate(3));
		// Object 5 is the second page in page order; node 4 is not a page, so findPage gives 0.
		assertEquals(2, doc.findPage(new PDFRef(5, 0)));
		assertEquals(0, doc.findPage(new PDFRef(4, 0)));
	}

	@Test
	public void classicXRefGivesPagesSizesAndRotation() throws Exception {
		PDFDoc doc = new PDFDoc(file(threePages().finish("/Root 1 0 R")).getPath(), null, null, null);
		assertThreePages(doc);
		// PdfForm takes the form's own reference from the catalog's indirect AcroForm
		PDFDict form = doc.getCatalog().getAcroForm();
		// The catalog holds the form as 9 0 R, and that reference is found again under the
		// AcroFormRef key.
		assertEquals(new PDFRef(9, 0), form.lookupNF("AcroFormRef"));
		assertTrue(form.getXRef() != null);
		doc.close();
	}

	@Test
	public void kidsOwnMediaBoxLeavesTheInheritedCropBoxOfItsSibling() throws Exception {
		Pdf pdf = new Pdf();
		pdf.obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
		pdf.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] /CropBox [0 0 600 780] >>");
		pdf.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >>");
		pdf.obj(4, "<< /Type /Page /Parent 2 0 R >>");
		PDFDoc doc = new PDFDoc(file(pdf.finish("/Root 1 0 R")).getPath(), null, null, null);
		// the inherited crop box is clipped to page 1's smaller media box ...
		assertEquals(30000, doc.getPageCropWidth(1));
		assertEquals(40000, doc.getPageCropHeight(1));
		// ... and stays whole for page 2
		assertEquals(60000, doc.getPageCropWidth(2));
		assertEquals(78000, doc.getPageCropHeight(2));
		doc.close();
	}

	@Test
	public void damagedXRefIsRebuilt() throws Exception {
		byte[] good = threePages().finish("/Root 1 0 R");
		String s = new String(good, StandardCharsets.ISO_8859_1);
		// startxref points into the body instead of at the table
		int at = s.lastIndexOf("startxref\n") + 10;
		// The header takes 15 bytes and object 1 starts there, so offset 20 falls inside object
		// 1's "1 0 obj" line; the table can then only be found by scanning the file.
		String damaged = s.substring(0, at) + "20\n%%EOF\n";
		// through a file and through memory, as loadFile and loadMem open them
		assertThreePages(new PDFDoc(file(latin1(damaged)).getPath(), null, null, null));
		byte[] mem = latin1(damaged);
		assertThreePages(new PDFDoc(new MemStream(mem, 0, mem.length, null), null, null, null));
		// the file ends right after the startxref keyword
		String cut = s.substring(0, s.lastIndexOf("startxref") + 9);
		assertThreePages(new PDFDoc(file(latin1(cut)).getPath(), null, null, null));
	}

	@Test(timeout = 20000)
	public void prevNamingItsOwnTableIsReadOnce() throws Exception {
		Pdf pdf = threePages();
		// the trailer's /Prev gives the offset of the table it ends
		byte[] bytes = pdf.finish("/Root 1 0 R /Prev " + pdf.out.size());
		PDFDoc doc = new PDFDoc(file(bytes).getPath(), null, null, null);
		assertThreePages(doc);
		doc.close();
	}

	@Test
	public void xrefStreamWithObjectStreamAndPngPredictor() throws Exception {
		Pdf pdf = new Pdf();
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >>" };
		// The object stream header lists "number offset" pairs, with offsets counted from /First.
		// Entry 1 is "1 0"; the catalog text is 33 chars plus a newline, so entry 2 is "2 34".
		StringBuilder head = new StringBuilder();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < objs.length; i++) {
			head.append(i + 1).append(' ').append(body.length()).append(' ');
			body.append(objs[i]).append('\n');
		}
		pdf.stream(4, "/Type /ObjStm /N 3 /First " + head.length() + " /Filter /FlateDecode",
				deflate(latin1(head.toString() + body)));
		// stream() records object 5 at this same offset, so the last xref row and startxref both
		// point at the xref stream.
		int xrefPos = pdf.out.size();
		// rows of type, offset (2 bytes), index; each row PNG "Up"-filtered against the one above
		int[][] rows = { { 0, 0, 0, 255 }, { 2, 0, 4, 0 }, { 2, 0, 4, 1 }, { 2, 0, 4, 2 },
			{ 1, pdf.offsets.get(4) >> 8, pdf.offsets.get(4) & 0xff, 0 }, { 1, xrefPos >> 8, xrefPos & 0xff, 0 } };
		byte[] data = new byte[rows.length * 5];
		for (int r = 0; r < rows.length; r++) {
			// Each 4-byte row is preceded by filter type 2, and each byte holds the difference
			// from the byte above, wrapping mod 256. Row 1 becomes 2 0 4 1, because 0 - 255 casts
			// to the byte 1.
			data[r * 5] = 2;
			for (int c = 0; c < 4; c++) data[r * 5 + 1 + c] = (byte) (rows[r][c] - (r > 0 ? rows[r - 1][c] : 0));
		}
		// /Columns 4 is the row width given by /W, not counting the filter byte.
		pdf.stream(5, "/Type /XRef /Size 6 /W [1 2 1] /Root 1 0 R /Filter /FlateDecode"
				+ " /DecodeParms << /Predictor 12 /Columns 4 >>", deflate(data));
		// There is no classic trailer; the xref stream's own dictionary supplies /Root and /Size.
		pdf.write("startxref\n" + xrefPos + "\n%%EOF\n");
		byte[] bytes = pdf.out.toByteArray();

		// a file takes XRef's own predictor path, memory the stream's
		PDFDoc doc = new PDFDoc(file(bytes).getPath(), null, null, null);
		assertEquals(1, doc.getNumPages());
		assertEquals(30000, doc.getPageCropWidth(1));
		assertEquals(40000, doc.getPageCropHeight(1));
		doc = new PDFDoc(new MemStream(bytes, 0, bytes.length, null), null, null, null);
		assertEquals(1, doc.getNumPages());
		assertEquals(40000, doc.getPageCropHeight(1));
	}

	private static byte[] encryptedDoc(boolean aes) throws Exception {
		Pdf pdf = new Pdf();
		// The same 16 bytes go into the key derivation and twice into /ID; the reader takes the
		// first /ID string.
		byte[] id = latin1("0123456789ABCDEF");
		// Called before any object is written, so the metadata stream and the /Title string are
		// encrypted.
		String encryptDict = encrypt(pdf, aes, "user", "owner", -64, id);
		pdf.obj(1, "<< /Type /Catalog /Pages 2 0 R /Metadata 4 0 R >>");
		pdf.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		pdf.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>");
		// Encrypted with object 4's key; the reader must decrypt it to the plain XML.
		pdf.stream(4, "/Type /Metadata /Subtype /XML", pdf.crypt(4, latin1("<x:xmpmeta>secret</x:xmpmeta>")));
		// The parentheses in the title survive because str writes hex.
		pdf.obj(5, "<< /Title " + pdf.str(5, "Locked (report)") + " >>");
		// Written through hex() inside encrypt, never crypt, so O and U appear as computed.
		pdf.obj(6, encryptDict);
		return pdf.finish("/Root 1 0 R /Info 5 0 R /Encrypt 6 0 R /ID [" + hex(id) + hex(id) + "]");
	}

	private static void assertOpened(PDFDoc doc) {
		assertEquals(1, doc.getNumPages());
		// The media box is 200 points wide, giving 20000.
		assertEquals(20000, doc.getPageCropWidth(1));
		// strings and streams come out decrypted
		assertEquals("Locked (report)", ((PDFString) ((PDFDict) doc.getDocInfo()).lookup("/Title")).getString());
		assertEquals("<x:xmpmeta>secret</x:xmpmeta>", doc.readMetadata());
	}

	@Test
	public void rc4PasswordsOpenWithTheirPermissions() throws Exception {
		String path = file(encryptedDoc(false)).getPath();
		// the program offers one password as both owner and user password
		PDFDoc doc = new PDFDoc(path, "user", "user", null);
		// The user password opens the file but leaves printing and copying refused under this /P.
		assertOpened(doc);
		assertFalse(doc.okToPrint(false));
		assertFalse(doc.okToCopy(false));
		// The owner password opens it with every permission.
		doc = new PDFDoc(path, "owner", "owner", null);
		assertOpened(doc);
		assertTrue(doc.okToPrint(false));
		assertTrue(doc.okToAddNotes(false));
		for (String pw : new String[] { null, "wrong" }) {
			try {
				new PDFDoc(path, pw, pw, null);
				fail("opened with password " + pw);
			} catch (EncryptedException e) {
				// The standard handler is present, so the refusal means "ask for a password", not
				// "unsupported handler".
				assertFalse(PDFError.nonStandardSecurityHandler);
			}
		}
	}

	@Test
	public void aesUserPasswordOpensAndWrongOneIsRefused() throws Exception {
		byte[] bytes = encryptedDoc(true);
		assertOpened(new PDFDoc(new MemStream(bytes, 0, bytes.length, null), "user", "user", null));
		try {
			// Differs from "user" only in case, and is still refused.
			new PDFDoc(new MemStream(bytes, 0, bytes.length, null), "User", "User", null);
			fail("opened with a wrong password");
		} catch (EncryptedException e) {
			// expected
		}
	}

	@Test
	public void unopenableDocumentsAreRefusedWithTheirReason() throws Exception {
		try {
			// A missing path fails before any parsing.
			new PDFDoc(new File(tmp.getRoot(), "missing.pdf").getPath(), null, null, null);
			fail();
		} catch (OpenFileException e) {
			// expected
		}
		try {
			// Nothing in this file looks like an object or a table, so there is nothing to rebuild
			// from.
			new PDFDoc(file(latin1("%PDF-1.4\nnot a pdf at all\n")).getPath(), null, null, null);
			fail();
		} catch (DamagedException e) {
			// expected
		}
		Pdf empty = new Pdf();
		empty.obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
		empty.obj(2, "<< /Type /Pages /Kids [] /Count 0 >>");
		try {
			// A page tree with no pages is refused as a bad catalog even though it parses.
			new PDFDoc(file(empty.finish("/Root 1 0 R")).getPath(), null, null, null);
			fail();
		} catch (BadCatalogException e) {
			// expected
		}
		// another security handler: the app tells the user instead of asking for a password
		Pdf other = new Pdf();
		other.obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
		other.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		other.obj(3, "<< /Type /Page /Parent 2 0 R >>");
		other.obj(4, "<< /Filter /Adobe.PubSec /V 4 >>");
		// The flag is static and shared with other tests, so it is cleared before the open and
		// again in finally; rc4PasswordsOpenWithTheirPermissions expects it false.
		PDFError.nonStandardSecurityHandler = false;
		try {
			new PDFDoc(file(other.finish("/Root 1 0 R /Encrypt 4 0 R")).getPath(), null, null, null);
			fail();
		} catch (EncryptedException e) {
			assertTrue(PDFError.nonStandardSecurityHandler);
		} finally {
			PDFError.nonStandardSecurityHandler = false;
		}
	}

	/**
	 * Page 1 holds the links and page 2 and 3 are targets. Named destinations live in /Dests and
	 * in a two-leaf /Names tree.
	 */
	private static PDFDoc linkedDoc(File f) throws Exception {
		Pdf pdf = new Pdf();
		// The catalog gives named destinations both in the old /Dests dictionary and in a /Names
		// tree. Its /URI /Base is put in front of relative URIs such as page.html.
		pdf.obj(1, "<< /Type /Catalog /Pages 2 0 R /Outlines 20 0 R /Dests << /chap2 [4 0 R /Fit] >>"
				+ " /Names << /Dests 30 0 R >> /URI << /Base (http://example.com/doc/) >> >>");
		pdf.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 612 792] >>");
		// Six annotations: a named destination, a URI, a Named action with corners swapped,
		// JavaScript, a text note, and a direct link with no action at all.
		pdf.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [10 0 R 11 0 R 12 0 R 13 0 R 14 0 R"
				+ " << /Subtype /Link /Rect [0 0 5 5] >>] >>");
		pdf.obj(4, "<< /Type /Page /Parent 2 0 R >>");
		pdf.obj(5, "<< /Type /Page /Parent 2 0 R >>");
		pdf.obj(10, "<< /Type /Annot /Subtype /Link /Rect [10 10 110 30] /Dest /chap2 >>");
		pdf.obj(11, "<< /Type /Annot /Subtype /Link /Rect [10 40 110 60] /A << /S /URI /URI (page.html) >> >>");
		pdf.obj(12, "<< /Type /Annot /Subtype /Link /Rect [200 700 100 650] /A << /S /Named /N /NextPage >> >>");
		pdf.obj(13, "<< /Type /Annot /Subtype /Link /Rect [300 300 320 320] /A << /S /JavaScript /JS (app.alert(1)) >> >>");
		pdf.obj(14, "<< /Type /Annot /Subtype /Text /Rect [0 0 20 20] /Contents (note) >>");
		// The top level is 21, 24, 22 linked by /Next; item 23 is the only child of 21.
		pdf.obj(20, "<< /Type /Outlines /First 21 0 R /Last 22 0 R /Count 3 >>");
		pdf.obj(21, "<< /Title (Chapter One) /Parent 20 0 R /Next 24 0 R /First 23 0 R /Last 23 0 R /Count 1"
				+ " /Dest [4 0 R /XYZ 72 700 null] >>");
		// /Bogus is not a fit type, so this destination cannot be read.
		pdf.obj(24, "<< /Title (Broken) /Parent 20 0 R /Prev 21 0 R /Next 22 0 R /Dest [4 0 R /Bogus] >>");
		pdf.obj(22, "<< /Title (Web) /Parent 20 0 R /Prev 24 0 R /A << /S /URI /URI (http://example.org/) >> >>");
		// A UTF-16BE title marked by its leading feff; it is read back as the string
		// outlineGivesTitlesAndTargets asserts.
		pdf.obj(23, "<< /Title <feff0053006500630074006900f6006e002003b1> /Parent 21 0 R"
				+ " /A << /S /GoTo /D (intro) >> >>");
		// The /Limits of each leaf bound its keys: "intro" sorts between gamma and omega, so it is
		// found in the second leaf.
		pdf.obj(30, "<< /Kids [31 0 R 32 0 R] >>");
		pdf.obj(31, "<< /Limits [(alpha) (beta)] /Names [(alpha) [3 0 R /Fit] (beta) [3 0 R /Fit]] >>");
		// The value for "intro" is a dictionary whose /D holds the destination, not a bare array.
		pdf.obj(32, "<< /Limits [(gamma) (omega)] /Names [(gamma) [4 0 R /Fit] (intro) << /D [5 0 R /FitH 500] >>] >>");
		Files.write(f.toPath(), pdf.finish("/Root 1 0 R"));
		return new PDFDoc(f.getPath(), null, null, null);
	}

	@Test
	public void outlineGivesTitlesAndTargets() throws Exception {
		PDFDoc doc = linkedDoc(tmp.newFile());
		Vector<OutlineItem> items = doc.getOutline().getItems();
		assertEquals(3, items.size());
		OutlineItem chapter = items.get(0);
		assertEquals("Chapter One", chapter.getTitle());
		LinkDest dest = ((LinkGoTo) chapter.getAction()).getDest();
		// [4 0 R /XYZ 72 700 null] points at the second page, with left 72 and top 700.
		assertEquals(2, doc.findPage(dest.getPageRef()));
		assertEquals(72f, dest.getLeft(), 0f);
		assertEquals(700f, dest.getTop(), 0f);
		// an item whose destination is bad stays, without an action, and the items after it too
		assertEquals("Broken", items.get(1).getTitle());
		assertNull(items.get(1).getAction());
		assertEquals("Web", items.get(2).getTitle());
		assertEquals("http://example.org/", ((LinkURI) items.get(2).getAction()).getURI());

		assertTrue(chapter.hasKids());
		chapter.open();
		OutlineItem section = chapter.getKids().get(0);
		assertEquals("Secti\u00f6n \u03b1", section.getTitle());
		// a named destination found in the second leaf of the name tree, given as a /D dictionary
		LinkGoTo go = (LinkGoTo) section.getAction();
		assertNull(go.getDest());
		// "intro" resolves to [5 0 R /FitH 500]: page 3, top 500.
		dest = doc.findDest(go.getNamedDest());
		assertEquals(3, doc.findPage(dest.getPageRef()));
		assertEquals(500f, dest.getTop(), 0f);
		// "beta2" sorts after beta and before gamma, so it lies in neither leaf's limits and
		// nothing is found.
		assertNull(doc.findDest("beta2"));
	}

	@Test
	public void linkAnnotationsGiveTheirActions() throws Exception {
		PDFDoc doc = linkedDoc(tmp.newFile());
		Links links = doc.getLinks(1);
		// the text note and the link without any action are left out
		assertEquals(4, links.getNumLinks());

		Link named = links.getLink(0);
		// Each kind number is checked together with the cast that follows: 1 with LinkGoTo, 4 with
		// LinkURI, 5 with LinkNamed, 7 with LinkUnknown.
		assertEquals(1, named.getAction().getKind());
		assertEquals(10f, named.getX1(), 0f);
		// From /Rect [10 10 110 30].
		assertEquals(30f, named.getY2(), 0f);
		LinkDest dest = doc.findDest(((LinkGoTo) named.getAction()).getNamedDest());
		assertEquals(2, doc.findPage(dest.getPageRef()));

		LinkAction uri = links.getLink(1).getAction();
		assertEquals(4, uri.getKind());
		// The base from the catalog plus the relative "page.html".
		assertEquals("http://example.com/doc/page.html", ((LinkURI) uri).getURI());

		Link next = links.getLink(2);
		assertEquals(5, next.getAction().getKind());
		assertEquals("NextPage", ((LinkNamed) next.getAction()).getName());
		// corners given in any order come out lower-left to upper-right
		assertEquals(100f, next.getX1(), 0f);
		assertEquals(650f, next.getY1(), 0f);
		assertEquals(200f, next.getX2(), 0f);
		assertEquals(700f, next.getY2(), 0f);

		LinkAction js = links.getLink(3).getAction();
		assertEquals(7, js.getKind());
		// JavaScript is not run; the action is kept under its /S name.
		assertEquals("JavaScript", ((LinkUnknown) js).getAction());
	}
}
