/*
 * Wraps a stream and transforms its bytes on the fly for one object. The constructor derives the
 * object key; reads rely on state that reset sets up, namely the RC4 permutation or the AES
 * cipher, IV and chain. getChar, lookChar, read and readFully all share that cipher state. With
 * RC4 each byte read advances the key stream; with AES, bytes come from a 16-byte buffer that
 * fillBuf refills one CBC block at a time. The static md5 and RC4 helpers keep no state of their
 * own.
 */
package com.cylevex.reader.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

//------------------------------------------------------------------------
// DecryptStream
//------------------------------------------------------------------------

/**
 * Decrypts (or, with setEncrypting(true), encrypts) one object's string or stream data with the
 * per-object key: MD5 of the file key, the object number (3 bytes) and generation (2 bytes), low
 * byte first, plus "sAlT" for AES, cut to keyLength + 5 bytes (at most 16).
 * encAlgorithm 0 is RC4; 1 is AES-128 in CBC mode, where the data begins with the 16-byte IV and
 * ends with PKCS#5 padding. Also holds the MD5 and RC4 primitives that Decrypt uses.
 */
public class DecryptStream extends FilterStream {

	/**
	 * The RC4 permutation and its two indices; rc4InitKey fills them and rc4DecryptByte advances
	 * them.
	 */
	static class DecryptRC4State {
		int[] state = new int[256];
		int x;
		int y;

		DecryptRC4State() {
		}
	}

	private byte[] objKey;
	private int objKeyLength;
	private int encAlgorithm;
	private boolean encrypting;
	private DecryptRC4State rc4 = new DecryptRC4State();
	// AES: one block of output, the previous cipher block (the CBC chain) and the block cipher
	private Cipher aes;
	private byte[] buf = new byte[16];
	private byte[] chain = new byte[16];
	private byte[] in = new byte[16];
	/**
	 * buf[bufIdx..bufEnd) holds AES output not yet handed out.
	 */
	private int bufIdx;
	private int bufEnd;
	/**
	 * Set once no further AES block can come: after the last block, after short input or after a
	 * cipher error.
	 */
	private boolean eof;

	DecryptStream(PDFStream str, byte[] fileKey, int encAlgorithm, int keyLength, int objNum, int objGen) {
		super(str);
		this.encAlgorithm = encAlgorithm;
		// The buffer holds the key bytes, plus 5 for the object, plus 4 for the AES salt. A 5-byte
		// key hashes 10 bytes and uses 10 key bytes; a 16-byte key hashes 21 bytes (25 with AES)
		// and uses all 16.
		byte[] msg = new byte[keyLength + 9];
		System.arraycopy(fileKey, 0, msg, 0, keyLength);
		msg[keyLength] = (byte) objNum;
		msg[keyLength + 1] = (byte) (objNum >> 8);
		msg[keyLength + 2] = (byte) (objNum >> 16);
		msg[keyLength + 3] = (byte) objGen;
		msg[keyLength + 4] = (byte) (objGen >> 8);
		int n = keyLength + 5;
		if (encAlgorithm == 1) {
			msg[n++] = 's';
			msg[n++] = 'A';
			msg[n++] = 'l';
			msg[n++] = 'T';
		}
		objKey = new byte[16];
		md5(msg, n, objKey);
		objKeyLength = Math.min(keyLength + 5, 16);
	}

	void setEncrypting(boolean encrypting) {
		this.encrypting = encrypting;
	}

	/**
	 * Rewinds str and restarts the cipher. AES decryption takes the IV from the first 16 bytes;
	 * AES encryption draws a random IV and hands it out first.
	 */
	public void reset() {
		str.reset();
		bufIdx = bufEnd = 0;
		eof = false;
		if (encAlgorithm != 1) {
			// RC4 restarts its key stream, so a reread yields the same output.
			rc4InitKey(objKey, objKeyLength, rc4);
			return;
		}
		try {
			// ECB without padding serves only as the block primitive; CBC chaining and padding are
			// done by hand below.
			aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(objKey, 0, objKeyLength, "AES"));
		} catch (GeneralSecurityException e) {
			PDFError.error(-1, "AES is not available: " + e.getMessage());
			eof = true;
			return;
		}
		if (encrypting) {
			// The random IV is both the first chain value and the first 16 output bytes.
			new SecureRandom().nextBytes(chain);
			System.arraycopy(chain, 0, buf, 0, 16);
			bufEnd = 16;
		} else if (readBlock(chain) < 16) {
			eof = true;
		}
	}

	int getChar() {
		if (encAlgorithm != 1) {
			int c = str.getChar();
			// The same XOR serves to encrypt and to decrypt.
			return c == -1 ? -1 : (rc4DecryptByte(rc4, (byte) c) & 0xff);
		}
		return (bufIdx < bufEnd || fillBuf()) ? (buf[bufIdx++] & 0xff) : -1;
	}

	/**
	 * RC4 peeks at the next key byte on a copy of the state, which getChar then advances.
	 */
	int lookChar() {
		if (encAlgorithm != 1) {
			int c = str.lookChar();
			if (c == -1) {
				return -1;
			}
			int x = (rc4.x + 1) & 0xff;
			int tx = rc4.state[x];
			int y = (rc4.y + tx) & 0xff;
			int ty = rc4.state[y];
			// getChar swaps state[x] and state[y] before it takes the key byte
			int k = (tx + ty) & 0xff;
			// If k equals x, state[x] holds ty after the swap, so ty is the key byte (likewise tx
			// for y); rc4 itself is left untouched.
			int key = k == x ? ty : (k == y ? tx : rc4.state[k]);
			return (c ^ key) & 0xff;
		}
		return (bufIdx < bufEnd || fillBuf()) ? (buf[bufIdx] & 0xff) : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (encAlgorithm != 1) {
			// RC4 output is always as long as the input read.
			int n = str.read(b, off, len);
			for (int i = 0; i < n; i++) {
				b[off + i] = rc4DecryptByte(rc4, b[off + i]);
			}
			return n;
		}
		int n = 0;
		while (n < len && (bufIdx < bufEnd || fillBuf())) {
			int k = Math.min(len - n, bufEnd - bufIdx);
			System.arraycopy(buf, bufIdx, b, off + n, k);
			bufIdx += k;
			n += k;
		}
		// Returns -1 only when nothing was copied for a non-zero request.
		return (n == 0 && len > 0) ? -1 : n;
	}

	/**
	 * All remaining bytes, decrypted (or encrypted).
	 */
	byte[] readFully() {
		// The capacity is only a size hint; the output grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(str.getLength(), 16) + 32);
		byte[] b = new byte[4096];
		int n;
		try {
			while ((n = read(b, 0, b.length)) > 0) {
				out.write(b, 0, n);
			}
		} catch (IOException e) {
			PDFError.error(-1, "Read error in encrypted stream: " + e.getMessage());
		}
		return out.toByteArray();
	}

	/**
	 * The input size: exact for RC4, an upper bound for AES decryption.
	 */
	int getLength() {
		return str.getLength();
	}

	/**
	 * Produces the next AES block in buf. Decryption strips the padding from the last block;
	 * encryption pads the last (possibly empty) block.
	 */
	private boolean fillBuf() {
		if (eof) {
			return false;
		}
		int n = readBlock(in);
		bufIdx = 0;
		try {
			if (encrypting) {
				// A short block is padded with bytes of value 16 - n, so 4 data bytes get 12 bytes
				// of 12. A full block does not end the stream, so 32 input bytes yield a third
				// block of sixteen 16s.
				if (n < 16) {
					for (int i = n; i < 16; i++) {
						in[i] = (byte) (16 - n);
					}
					eof = true;
				}
				for (int i = 0; i < 16; i++) {
					// CBC: the plain block is XORed with the previous cipher block (the IV at
					// first), and the encrypted result becomes the new chain.
					in[i] ^= chain[i];
				}
				aes.doFinal(in, 0, 16, chain, 0);
				System.arraycopy(chain, 0, buf, 0, 16);
				bufEnd = 16;
				return true;
			}
			// A trailing partial block cannot be decrypted and is dropped.
			if (n < 16) {
				eof = true;
				bufEnd = 0;
				return false;
			}
			aes.doFinal(in, 0, 16, buf, 0);
			for (int i = 0; i < 16; i++) {
				buf[i] ^= chain[i];
			}
			// The plain block is the decrypted cipher XOR the previous cipher block; this cipher
			// block becomes the next chain.
			System.arraycopy(in, 0, chain, 0, 16);
			bufEnd = 16;
			// The last block is the one with no input after it, and its final byte gives the pad
			// length: 4 removes 4 bytes. A value outside 1..16 leaves the block whole, and 16
			// empties it, ending the read.
			if (str.lookChar() == -1) {
				eof = true;
				int pad = buf[15] & 0xff;
				if (pad >= 1 && pad <= 16) {
					bufEnd = 16 - pad;
				}
			}
			return bufEnd > 0;
		} catch (GeneralSecurityException e) {
			PDFError.error(-1, "AES error: " + e.getMessage());
			eof = true;
			bufEnd = 0;
			return false;
		}
	}

	private int readBlock(byte[] block) {
		int n = 0;
		int c;
		// Fewer than 16 bytes returned means the input ended.
		while (n < 16 && (c = str.getChar()) != -1) {
			block[n++] = (byte) c;
		}
		return n;
	}

	//------------------------------------------------------------------------
	// MD5 and RC4
	//------------------------------------------------------------------------

	/**
	 * Writes the 16-byte MD5 of msg[0..msgLen) into digest, which may be msg itself.
	 */
	static void md5(byte[] msg, int msgLen, byte[] digest) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(msg, 0, msgLen);
			// The digest is complete before it is copied, so digest may be the same array as msg.
			System.arraycopy(md.digest(), 0, digest, 0, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new InternalException("MD5 is not available");
		}
	}

	static void rc4InitKey(byte[] key, int keyLen, DecryptRC4State state) {
		int[] s = state.state;
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// The key is repeated cyclically, byte i % keyLen.
			j = (j + s[i] + (key[i % keyLen] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		state.x = state.y = 0;
	}

	static byte rc4DecryptByte(DecryptRC4State state, byte c) {
		int[] s = state.state;
		state.x = (state.x + 1) & 0xff;
		int tx = s[state.x];
		state.y = (state.y + tx) & 0xff;
		int ty = s[state.y];
		s[state.x] = ty;
		s[state.y] = tx;
		// The output byte is the input XOR state[(tx + ty) mod 256], taken after the swap.
		return (byte) (c ^ s[(tx + ty) & 0xff]);
	}
}
