/*
 * Base for document decryption handlers. make picks a concrete handler from the encryption
 * dictionary's /Filter, and checkEncryption drives the authorize cycle that subclasses implement.
 * Subclasses turn passwords into auth data and check it, then expose the resulting file key, key
 * length, version, algorithm and permission flags.
 */
package com.cylevex.reader.pdf;

abstract class SecurityHandler {

  static SecurityHandler make(PDFDoc docA, Object encryptDictA) {
    SecurityHandler secHdlr = null;
    Object filterObj; 
    filterObj = ((PDFDict)encryptDictA).lookup("/Filter");
    // Only /Standard produces a handler. Every other case logs an error and returns null, and a
    // named but unknown filter also sets the non-standard flag.
    if (filterObj == "/Standard") {
      secHdlr = new StandardSecurityHandler(docA, encryptDictA);
    }
    else if (filterObj instanceof String
             && ((String)filterObj).startsWith("/")) {
      PDFError.nonStandardSecurityHandler = true;
      PDFError.error(-1,
                      "Couldn't find the " + filterObj
                      + " security handler");
    } else {
      PDFError.error(-1,
                     "Missing or invalid 'Filter' entry in encryption dictionary");
    }
    return secHdlr;
  }

  SecurityHandler(PDFDoc docA) {
    doc = docA;
  }

  boolean isUnencrypted() {
    return false;
  }

  // Authorize using <ownerPassword> and <userPassword>, then retry
  // up to three times with data from getAuthData().
  // Returns true if authorization succeeds.
  boolean checkEncryption(String ownerPassword, String userPassword) {
    Object authData;
    boolean ok;
    int i;

    // With no passwords at all, authorize still runs once, with null auth data.
    if (ownerPassword != null || userPassword != null) {
      authData = makeAuthData(ownerPassword, userPassword);
    } else {
      authData = null;
    }
    ok = authorize(authData);
    if (authData != null) {
      freeAuthData(authData);
    }
    if (!ok) {
      // Retries stop early when getAuthData returns null, so a handler that always returns null
      // gets exactly one attempt.
      for (i = 0; i < 3; ++i) {
        if ((authData = getAuthData()) == null) {
          break;
        }
        ok = authorize(authData);
        if (authData != null) {
          freeAuthData(authData);
        }
        if (ok) {
          break;
        }
      }
    }
    if (!ok) {
      PDFError.error(-1, "Incorrect password");
    }
    return ok;
  }

  abstract int getPermissionFlags();
  abstract boolean getOwnerPasswordOk();
  abstract byte[] getFileKey();
  abstract int getFileKeyLength();
  abstract int getEncVersion();
  abstract int getEncAlgorithm();

 // Authorize with the specified authorization data.
  abstract boolean authorize(Object authData);

  abstract Object makeAuthData(String ownerPassword, String userPassword);
  // Returns further authorization data, or null if none is available.
  abstract Object getAuthData();

  abstract void freeAuthData(Object authData);

  
  PDFDoc doc;
}
