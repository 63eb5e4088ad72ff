/*
 * Reads the standard encryption dictionary and, given passwords, asks Decrypt.makeFileKey to
 * derive the file key. The constructor validates the /O, /U, /P, /V and /R entries and resolves
 * version 4 crypt filters into a version, revision, algorithm and key length. It sets ok only for
 * supported combinations. authorize then fills fileKey and ownerPasswordOk, which the getters
 * expose; fileKey is written only through that call.
 */
package com.cylevex.reader.pdf;

class StandardSecurityHandler extends SecurityHandler {
  private int encVersion;
  private int encRevision;
  private int encAlgorithm;
  private int fileKeyLength;
  /**
   * Fixed 16-byte buffer, which is why the constructor caps fileKeyLength at 16.
   */
  private byte[] fileKey = new byte[16];
  private boolean ownerPasswordOk;
  private int permFlags;
  /**
   * Stays false when the dictionary is malformed or its version is unsupported, which makes
   * authorize always fail.
   */
  private boolean ok = false;
  private boolean encryptMetadata;
  private String fileID = null;
  private String ownerKey = null;
  private String userKey = null;

  private static class StandardAuthData {
    String ownerPassword, userPassword;

    StandardAuthData(String ownerPasswordA, String userPasswordA) {
      ownerPassword = ownerPasswordA;
      userPassword = userPasswordA;
    }
  }

  StandardSecurityHandler(PDFDoc docA, Object encryptDictA) {
    super(docA);
    Object versionObj, revisionObj, lengthObj, ownerKeyObj, userKeyObj, permObj, fileIDObj;
    versionObj = ((PDFDict)encryptDictA).lookup("/V");
    revisionObj = ((PDFDict)encryptDictA).lookup("/R");
    lengthObj = ((PDFDict)encryptDictA).lookup("/Length");
    ownerKeyObj = ((PDFDict)encryptDictA).lookup("/O");
    userKeyObj = ((PDFDict)encryptDictA).lookup("/U");
    permObj = ((PDFDict)encryptDictA).lookup("/P");
    fileIDObj = doc.getXRef().getTrailerDict().lookup("/ID");
    // Both keys must be exactly 32 characters long. Any missing or mistyped entry leaves ok false
    // and skips all later setup, including the key length cap.
    if (!(versionObj instanceof Integer)
        || !(revisionObj instanceof Integer)
        || !(ownerKeyObj instanceof PDFString)
        || ((PDFString)ownerKeyObj).getString().length() != 32
        || !(userKeyObj instanceof PDFString)
        || ((PDFString)userKeyObj).getString().length() != 32
        || !(permObj instanceof Integer)) {
      PDFError.nonStandardSecurityHandler = true;
      PDFError.error(-1, "Weird encryption info");
      return;
    }
    encVersion = ((Integer)versionObj).intValue();
    encRevision = ((Integer)revisionObj).intValue();
    encAlgorithm = 0;     //default algorithm
    // Key length is kept in bytes. Revision 2 is fixed at 5; otherwise it is /Length in bits
    // divided by 8, defaulting to 5.
    if (encRevision == 2)
    	fileKeyLength = 40 / 8;
    else {
    	if (lengthObj instanceof Integer)
    		fileKeyLength = ((Integer)lengthObj).intValue() / 8;
    	else
    		fileKeyLength = 40 / 8;
    }
    encryptMetadata = true;
    // handle encrypt filters
    if (encVersion == 4 && encRevision == 4) {
		Object cryptFiltersObj, streamFilterObj, stringFilterObj;
    	cryptFiltersObj = ((PDFDict)encryptDictA).lookup("/CF");
    	streamFilterObj = ((PDFDict)encryptDictA).lookup("/StmF");
    	stringFilterObj = ((PDFDict)encryptDictA).lookup("/StrF");
    	// Crypt filters are used only when streams and strings name the same filter.
    	if (cryptFiltersObj instanceof PDFDict
    			&& streamFilterObj instanceof String
    			&& ((String)streamFilterObj).startsWith("/")
    			&& stringFilterObj instanceof String
    			&& ((String)stringFilterObj).startsWith("/")
    			&& streamFilterObj == stringFilterObj) {
    		// An identity filter marks the document as not encrypted, through the -1/-1 pair that
    		// isUnencrypted tests.
    		if (streamFilterObj == "/Identity") {
    			encRevision = encVersion = -1;
    		}
    		else {
    			Object cryptFilterObj = ((PDFDict)cryptFiltersObj).lookup((String)streamFilterObj);
    			if (cryptFilterObj instanceof PDFDict) {
    		    	Object cfmObj;
    		    	cfmObj = ((PDFDict)cryptFilterObj).lookup("/CFM");
    		    	// Recognised filter methods are recast as version 2, revision 3 so that the
    		    	// range check below accepts them; algorithm 1 marks /AESV2 and the default 0
    		    	// covers /V2.
    		    	if (cfmObj == "/V2") {
  		    			encVersion = 2;
			    		encRevision = 3;
			    		lengthObj = ((PDFDict)cryptFilterObj).lookup("/Length");
			    		if (lengthObj instanceof Integer)
			    			fileKeyLength = ((Integer)lengthObj).intValue();
    		    	} else if (cfmObj == "/AESV2") {
		    			encVersion = 2;
			    		encRevision = 3;
			    		encAlgorithm = 1;
			    		lengthObj = ((PDFDict)cryptFilterObj).lookup("/Length");
			    		if (lengthObj instanceof Integer)
			    			fileKeyLength = ((Integer)lengthObj).intValue();
			    	}
    			}
    		}
    	}
    	Object encryptMetadataObj; 
    	encryptMetadataObj = ((PDFDict)encryptDictA).lookup("/EncryptMetadata");
    	if (encryptMetadataObj instanceof Boolean)
    		encryptMetadata = ((Boolean)encryptMetadataObj).booleanValue();
    }
    permFlags = ((Integer)permObj).intValue();
    ownerKey = ((PDFString)ownerKeyObj).getString();
    userKey = ((PDFString)userKeyObj).getString();
    // Only versions 1 to 2 with revisions 2 to 3 are supported. The -1/-1 identity case skips the
    // error message but still leaves ok false.
    if (!(encVersion >= 1 && encVersion <= 2
          && encRevision >= 2 && encRevision <= 3)) {
      if (encVersion != -1 || encRevision != -1) {
	      PDFError.error(-1,
	                      "Unsupported version/revision ("
	                      + encVersion + "/"
	                      + encRevision + ")"
	                      + " of Standard security handler");
      }
    } else {
      // The first element of the trailer /ID feeds key derivation; a missing or non-string ID
      // becomes an empty string.
      if (fileIDObj instanceof PDFArray) {
        fileIDObj = (PDFArray)fileIDObj;
        Object fileIDStr = ((PDFArray)fileIDObj).get(0);
        if (fileIDStr instanceof PDFString) {
          fileID = ((PDFString)fileIDStr).getString();
        } else {
          fileID = "";
        }
      } else {
        fileID = "";
      }
      ok = true;
    }
    // Keeps the key length within the 16-byte fileKey buffer.
    if (fileKeyLength > 128 / 8)
    	fileKeyLength = 128 / 8;
  }

  boolean isUnencrypted() {
    return encVersion == -1 && encRevision == -1;
  }

  // Wrap the passwords as authorization data.
  Object makeAuthData(String ownerPassword, String userPassword) {
	  return new StandardAuthData(ownerPassword, userPassword);
  }

  /**
   * No further auth data is offered, so checkEncryption makes a single attempt.
   */
  Object getAuthData() {
    return null;
  }

  void freeAuthData(Object authData) {
	  return;
  }

  boolean authorize(Object authData) {
	  String ownerPassword, userPassword;
    int ret;

    if (!ok) {
      return false;
    }
    if (authData != null) {
    	ownerPassword = ((StandardAuthData)authData).ownerPassword;
    	userPassword = ((StandardAuthData)authData).userPassword;
    } else {
      ownerPassword = userPassword = null;
    }
    // makeFileKey receives fileKey, and this is the only place in this class that passes the
    // buffer to be written.
    ret = Decrypt.makeFileKey(encVersion, encRevision,
    		fileKeyLength, ownerKey, userKey,
        permFlags, fileID, ownerPassword, userPassword,
        fileKey, encryptMetadata);
    // Any result other than incorrectPassword authorizes; ownerPasswordOk is true only for
    // correctOwnerPassword.
    ownerPasswordOk = (ret == Decrypt.correctOwnerPassword);
    if (ret == Decrypt.incorrectPassword) {
      return false;
    }
    return true;
  }

  int getPermissionFlags() {
    return permFlags;
  }

  boolean getOwnerPasswordOk() {
    return ownerPasswordOk;
  }

  byte[] getFileKey() {
    return fileKey;
  }

  int getFileKeyLength() {
    return fileKeyLength;
  }

  int getEncVersion() {
    return encVersion;
  }

  int getEncAlgorithm() {
    return encAlgorithm;
  }

}
