/*
 * Checks a password against a PDF encryption dictionary's O and U strings and, on success, leaves
 * the document key in fileKey. makeFileKey tries the owner password first: it uses that password
 * to recover the user password from O. It then passes either that recovered password or the
 * supplied user password to makeFileKey2, which builds the key with MD5 and verifies it by
 * RC4-decrypting U. Both methods guard their inputs with hasValidKeys, and only revisions 2 and 3
 * can succeed.
 */
package com.cylevex.reader.pdf;

//------------------------------------------------------------------------
// Decrypt
//------------------------------------------------------------------------

class Decrypt {

  /**
   * Result codes of makeFileKey; a correct owner password returns correctOwnerPassword because the
   * owner path is tried before the user path.
   */
  public static final int correctOwnerPassword = 1;
  public static final int correctUserPassword = 2;
  public static final int incorrectPassword = 3;

  // padding appended to short passwords
  private static final byte[] passwordPad = {
    (byte)0x28, (byte)0xbf, (byte)0x4e, (byte)0x5e,
    (byte)0x4e, (byte)0x75, (byte)0x8a, (byte)0x41,
    (byte)0x64, (byte)0x00, (byte)0x4e, (byte)0x56,
    (byte)0xff, (byte)0xfa, (byte)0x01, (byte)0x08,
    (byte)0x2e, (byte)0x2e, (byte)0x00, (byte)0xb6,
    (byte)0xd0, (byte)0x68, (byte)0x3e, (byte)0x80,
    (byte)0x2f, (byte)0x0c, (byte)0xa9, (byte)0xfe,
    (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7a
  };

  //------------------------------------------------------------------------
  // create the file decryption key
  //------------------------------------------------------------------------

  static int makeFileKey(int encVersion, int encRevision, int keyLength,
                             String ownerKey, String userKey,
                             int permissions, String fileID,
                             String ownerPassword, String userPassword,
                             byte[] fileKey, boolean encryptMetadata) {
    byte test [] = new byte[32];
    byte tmpKey [] = new byte[16];
    String userPassword2;
    int i, j, len;
    DecryptStream.DecryptRC4State fState = new DecryptStream.DecryptRC4State();

    // Rejects a key length above the 16-byte tmpKey, and O or U strings shorter than 32 chars,
    // before any indexing, so malformed input yields incorrectPassword rather than an index
    // exception.
    if (!hasValidKeys(keyLength, ownerKey, userKey, tmpKey.length)) {
      return incorrectPassword;
    }

    if (ownerPassword != null) {
      // try both the owner and user passwords
      // first, check if the user password is actually the owner password
      len = ownerPassword.length();
      // Cuts or pads the owner password to exactly 32 bytes, keeping the low 8 bits of each char;
      // e.g. a 5-char password fills slots 5..31 with pad bytes 0..26.
      if (len < 32) {
	for (i = 0; i < len; ++i) {
	  test[i] = (byte)(ownerPassword.charAt(i) & 0xff);
	}
	for (i = len; i < 32; ++i) {
	  test[i] = passwordPad[i - len];
	}
      } else {
	for (i = 0; i < 32; ++i) {
	  test[i] = (byte)(ownerPassword.charAt(i) & 0xff);
	}
      }
      // MD5 of the padded password overwrites the first 16 bytes of test; revision 3 rehashes
      // those 16 bytes 50 more times, and the first keyLength bytes then serve as the RC4 key.
      DecryptStream.md5(test, 32, test);
      if (encRevision == 3)
      {
      
      	for (i = 0; i < 50; ++i)
    	{
    	    DecryptStream.md5(test, 16, test);
    	}
      }

      StringBuffer test2 = new StringBuffer(32);
      // Revision 2 decrypts O once with that key. Every other revision copies O and decrypts it 20
      // times with the key bytes XORed by 19 down to 0, so the last pass uses the plain key.
      // Either way, the 32 chars left in test2 are the candidate user password.
      if (encRevision == 2) {
		  DecryptStream.rc4InitKey(test, keyLength, fState);
		  for (i = 0; i < 32; ++i) {
		    test2.append(
		      (char)(DecryptStream.rc4DecryptByte(fState, (byte)ownerKey.charAt(i)) & 0xff));
		  }
      } else {
		for (i = 0; i < 32; ++i) {
		    test2.append( ownerKey.charAt(i) );
		}
		for (i = 19; i >= 0; --i) {
		    for (j = 0; j < keyLength; ++j) {
			    tmpKey[j] = (byte)(test[j] ^ i) ;
		    }
		    DecryptStream.rc4InitKey(tmpKey, keyLength, fState);
		    for (j = 0; j < 32; j++) {
		    	test2.setCharAt(j,(char)(DecryptStream.rc4DecryptByte(fState, (byte)test2.charAt(j)) & 0xff));
		    }
		}
      }
      userPassword2 = test2.toString();
      // The recovered password is checked like any user password; if it fails, control falls
      // through and the supplied user password is tried.
      if (makeFileKey2(encVersion, encRevision, keyLength,
		       ownerKey, userKey, permissions, fileID,
		       userPassword2, fileKey,encryptMetadata)) {
	return correctOwnerPassword;
      }
    }
    if (makeFileKey2(encVersion, encRevision, keyLength,
		     ownerKey, userKey, permissions, fileID,
		     userPassword, fileKey,encryptMetadata)) {
      return correctUserPassword;
    }
    return incorrectPassword;
  }

  /**
   * Builds the key as MD5 over the padded password, O, the four permission bytes, the file ID and,
   * when metadata is not encrypted, four 0xff bytes, then checks it against U; fileKey is
   * overwritten even when the check fails.
   */
  static boolean makeFileKey2(int encVersion, int encRevision, int keyLength,
			      String ownerKey, String userKey,
			      int permissions, String fileID,
			      String userPassword, byte[] fileKey,
			      boolean encryptMetadata) {
    byte test [] = new byte[32];
    byte tmpKey [] = new byte[16]; 
    if (!hasValidKeys(keyLength, ownerKey, userKey, tmpKey.length)) {
      return false;
    }
    // 72 is 32 password bytes + 32 O bytes + 4 permission bytes + 4 optional 0xff bytes; the file
    // ID length is added to that.
    byte buf [] = new byte[fileID.length() + 72];
    DecryptStream.DecryptRC4State fState = new DecryptStream.DecryptRC4State();
    int len, i, j, k;

    if (userPassword != null) {
      len = userPassword.length();
      if (len < 32) {
	for (i = 0; i < len; ++i) {
	  buf[i] = (byte)(userPassword.charAt(i) & 0xff);
	}
	for (i = len; i < 32; ++i) {
	  buf[i] = passwordPad[i - len];
	}
      } else {
	for (k = 0; k < 32; ++k) {
	  buf[k] = (byte)(userPassword.charAt(k) & 0xff);
	}
      }
    } else {
      // A null password is handled as an empty one, so the first 32 bytes are the bare padding.
      for (i = 0; i < 32; ++i) {
	buf[i] = passwordPad[i];
      }
    }
    for (i = 0; i < 32; ++i) {
      buf[32 + i] = (byte)(ownerKey.charAt(i) & 0xff);
    }
    // permission bits, low-order byte first
    buf[64] = (byte)(permissions & 0xff);
    buf[65] = (byte)((permissions >> 8) & 0xff);
    buf[66] = (byte)((permissions >> 16) & 0xff);
    buf[67] = (byte)((permissions >> 24) & 0xff);
    for (i = 0; i < fileID.length(); ++i) {
      buf[68 + i] = (byte)(fileID.charAt(i) & 0xff);
    }
    len = 68 + fileID.length();
    if (!encryptMetadata) {
      // Java evaluates the indices left to right, so this fills bytes len..len+3 and leaves len
      // four larger.
      buf[len++] = buf[len++]  = buf[len++]  = buf[len++]  = (byte) 0xff;
    }
    DecryptStream.md5(buf, len, fileKey);
    // Revision 3 rehashes only the first keyLength bytes of the key, 50 times.
    if (encRevision == 3) {
      for (i = 0; i < 50; ++i) {
        DecryptStream.md5(fileKey, keyLength, fileKey);
      }
    }
    // Revision 2 accepts the password only when U, decrypted with the key, equals all 32 padding
    // bytes.
    if (encRevision == 2) {
	  DecryptStream.rc4InitKey(fileKey, keyLength, fState);
	  for (i = 0; i < 32; ++i) {
	      test[i] = DecryptStream.rc4DecryptByte(fState, (byte)userKey.charAt(i));
	  }
	  for (i = 0; i < 32; ++i) {
	    if (test[i] != passwordPad[i]) {
	      return false;
	    }
	  }
	  return true;
	} else if (encRevision == 3) {
	  for (i = 0; i < 32; ++i) {
	      test[i] = (byte)userKey.charAt(i);
	  }
	  // Undoes the 20-pass RC4 applied to U, then compares only its first 16 bytes with MD5 of the
	  // padding plus the file ID; buf is reused as scratch for that hash.
	  for (i = 19; i >= 0; --i) {
	      for (j = 0; j < keyLength; ++j) {
		  tmpKey[j] = (byte)(fileKey[j] ^ i);
	      }
	      DecryptStream.rc4InitKey(tmpKey, keyLength, fState);
	      for (j = 0; j < 32; ++j) {
		  test[j] = DecryptStream.rc4DecryptByte(fState, test[j]);
	      }
	  }
	  for (i = 0; i < 32; ++i) {
	      buf[i] = passwordPad[i];
	  }
	  for (i = 0; i < fileID.length(); ++i) {
	      buf[32 + i] = (byte)fileID.charAt(i);
	  }
	  DecryptStream.md5(buf, 32 + fileID.length(), buf);
	  for (i = 0; i < 16; ++i) {
	      if (test[i] != buf[i]) {
		  return false;
	      }
	  }
	  return true;
      	} else {
		// Revisions other than 2 and 3 are never accepted.
		return false;
      	}
  }

  // the O and U entries hold 32 bytes; the RC4 key holds at most maxKeyLength bytes
  private static boolean hasValidKeys(int keyLength, String ownerKey,
                                      String userKey, int maxKeyLength) {
    return keyLength >= 0 && keyLength <= maxKeyLength &&
           ownerKey != null && ownerKey.length() >= 32 &&
           userKey != null && userKey.length() >= 32;
  }
}
