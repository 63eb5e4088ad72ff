/*
 * Opens a PDF from a file name, an already open RandomAccessFile or an in-memory BaseStream, then
 * answers page, link, outline, metadata and permission queries by passing them to the Catalog and
 * XRef it builds. The two file constructors go through open(), which wraps the whole file in one
 * FileStream. All three constructors end in setup(), which builds the XRef, installs decryption
 * and then loads the Catalog, in that order. close() empties the XRef caches and closes the file,
 * and reopenAs() moves the same XRef onto a new file. Page queries need a finished setup: after a
 * cancel, catalog stays null.
 */
package com.cylevex.reader.pdf;

import com.cylevex.reader.render.PDFObserver;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One open PDF document: its file or memory stream, cross-reference table, security handler and
 * catalog. Page numbers are 1-based.
 */
class PDFDoc {
	private String fileName;
	private RandomAccessFile file;
	/**
	 * Length of the whole input in bytes, taken from file.length() or from str.getLength().
	 */
	private long fileSize;
	private XRef xref;
	private Catalog catalog;
	/**
	 * Built by getOutline() on its first call and cached after that.
	 */
	private Outline outline;

	PDFDoc(String fileNameA, String ownerPassword, String userPassword, PDFObserver observer)
			throws OpenFileException, DamagedException, EncryptedException, BadCatalogException {
		fileName = fileNameA;
		try {
			// Opened read-only; an IOException is logged and rethrown as OpenFileException before
			// anything else is built.
			file = new RandomAccessFile(fileName, "r");
		} catch (IOException e) {
			PDFError.error(-1, "Couldn't open file '" + fileName + "'");
			throw new OpenFileException(e.getMessage());
		}
		open(ownerPassword, userPassword, observer);
	}

	PDFDoc(RandomAccessFile fileA, String ownerPassword, String userPassword, PDFObserver observer)
			throws OpenFileException, DamagedException, EncryptedException, BadCatalogException {
		// The caller's file is closed by this document, both when opening fails and in close().
		file = fileA;
		open(ownerPassword, userPassword, observer);
	}

	PDFDoc(BaseStream str, String ownerPassword, String userPassword, PDFObserver observer)
			throws OpenFileException, DamagedException, EncryptedException, BadCatalogException {
		// No file is involved here, so on failure closeFile() does nothing and close() only
		// empties the caches.
		fileSize = str.getLength();
		setup(str, ownerPassword, userPassword, observer);
	}

	// The whole file as one stream; its length is the real file length.
	private void open(String ownerPassword, String userPassword, PDFObserver observer)
			throws OpenFileException, DamagedException, EncryptedException, BadCatalogException {
		try {
			fileSize = file.length();
		} catch (IOException e) {
			// Closes the handle so a failed open does not leave it open, including a handle the
			// caller passed in.
			closeFile();
			throw new OpenFileException(e.getMessage());
		}
		// Offset 0 and the full length, so the stream starts at the first byte of the file and
		// covers all of it.
		setup(new FileStream(file, 0, false, (int) fileSize, null), ownerPassword, userPassword, observer);
	}

	/**
	 * A damaged cross-reference table is rebuilt by XRef. When the observer cancels, this returns
	 * at once and the document is not usable. The file is closed on every failure.
	 */
	private void setup(BaseStream str, String ownerPassword, String userPassword, PDFObserver observer)
			throws DamagedException, EncryptedException, BadCatalogException {
		// done is set only on success or on a cancel; otherwise the finally block closes the file,
		// whatever exception is passing through.
		boolean done = false;
		try {
			xref = new XRef(str, observer);
			// Cancel is checked only once the XRef is built; the file stays open, because done is
			// set.
			if (observer != null && observer.pdfCancelled()) {
				done = true;
				return;
			}
			// Runs before the Catalog is made, so the key is already in the XRef when the Catalog
			// reads its first objects through it.
			checkEncryption(ownerPassword, userPassword);
			catalog = new Catalog(xref);
			if (!catalog.isOk()) {
				throw new BadCatalogException("Bad catalog");
			}
			// A catalog that parses but has zero pages is refused too.
			if (catalog.getNumPages() == 0) {
				throw new BadCatalogException("The PDF file contains no pages");
			}
			done = true;
		} finally {
			if (!done) {
				closeFile();
			}
		}
	}

	/**
	 * With an /Encrypt dictionary the passwords must open the document; the security handler then
	 * hands the file key and permissions to the XRef.
	 */
	private void checkEncryption(String ownerPassword, String userPassword) throws EncryptedException {
		Object encrypt = xref.getTrailerDict().lookup("/Encrypt");
		// A missing /Encrypt entry, or one that is not a dictionary, counts as an unencrypted
		// document.
		if (!(encrypt instanceof PDFDict)) {
			return;
		}
		SecurityHandler secHdlr = SecurityHandler.make(this, encrypt);
		if (secHdlr == null) {
			throw new EncryptedException();
		}
		if (secHdlr.isUnencrypted()) {
			return;
		}
		// Wrong passwords end here; setup() then closes the file as the exception passes.
		if (!secHdlr.checkEncryption(ownerPassword, userPassword)) {
			throw new EncryptedException();
		}
		xref.setEncryption(secHdlr.getPermissionFlags(), secHdlr.getOwnerPasswordOk(), secHdlr.getFileKey(),
				secHdlr.getFileKeyLength(), secHdlr.getEncVersion(), secHdlr.getEncAlgorithm());
	}

	private void closeFile() {
		// file is set to null afterwards, so a second call does nothing; a close error is only
		// logged.
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				PDFError.error(-1, e.getMessage());
			}
			file = null;
		}
	}

	void close() {
		// xref is null when the XRef constructor threw, so only the file is closed then.
		if (xref != null) {
			xref.objCacheClear();
			xref.colorMapCacheClear();
		}
		closeFile();
	}

	/**
	 * Reads the document again from fileNameA, which holds the same document with an update
	 * appended, so that the next update is written after the new end of file.
	 */
	void reopenAs(String fileNameA) {
		RandomAccessFile newFile;
		try {
			// The new file is opened first; if that fails, the document keeps its old file and
			// XRef unchanged.
			newFile = new RandomAccessFile(fileNameA, "r");
			fileSize = newFile.length();
		} catch (IOException e) {
			PDFError.error(-1, "Couldn't open file '" + fileNameA + "'");
			return;
		}
		// Cached objects came from the old bytes, so they are dropped before the XRef moves to the
		// new stream.
		xref.objCacheClear();
		xref.colorMapCacheClear();
		xref.setBaseStream(new FileStream(newFile, 0, false, (int) fileSize, null));
		// The old file is closed only after the XRef has its new base stream.
		closeFile();
		file = newFile;
		fileName = fileNameA;
	}

	XRef getXRef() {
		return xref;
	}

	Catalog getCatalog() {
		return catalog;
	}

	int getNumPages() {
		return catalog.getNumPages();
	}

	// hundredths of a point
	int getPageCropWidth(int page) {
		return catalog.getPage(page).getCropWidth();
	}

	int getPageCropHeight(int page) {
		return catalog.getPage(page).getCropHeight();
	}

	int getPageRotate(int page) {
		return catalog.getPage(page).getRotate();
	}

	void displayPage(OutputDev out, int page, int hDPI, int vDPI, int rotate, boolean useMediaBox, boolean crop,
			boolean printing) {
		catalog.getPage(page).display(out, hDPI, vDPI, rotate, useMediaBox, crop, printing, catalog);
	}

	Links getLinks(int page) {
		return catalog.getPage(page).getLinks(catalog);
	}

	// Never null; its items are null when the document has no outline.
	Outline getOutline() {
		if (outline == null) {
			outline = new Outline(catalog.getOutline(), xref);
		}
		return outline;
	}

	LinkDest findDest(String name) {
		return catalog.findDest(name);
	}

	// 0 when no page has this reference.
	int findPage(PDFRef ref) {
		// Looks the page up by object number and generation.
		return catalog.findPage(ref.getNum(), ref.getGen());
	}

	Object getDocInfo() {
		return xref.getDocInfo();
	}

	String readMetadata() {
		return catalog.readMetadata();
	}

	boolean okToPrint(boolean ignoreOwnerPW) {
		return xref.okToPrint(ignoreOwnerPW);
	}

	boolean okToCopy(boolean ignoreOwnerPW) {
		return xref.okToCopy(ignoreOwnerPW);
	}

	boolean okToAddNotes(boolean ignoreOwnerPW) {
		return xref.okToAddNotes(ignoreOwnerPW);
	}

	boolean okToFillForms(boolean ignoreOwnerPW) {
		return xref.okToFillForms(ignoreOwnerPW);
	}

	// null for a document read from memory
	String getFileName() {
		return fileName;
	}

	long getFileSize() {
		return fileSize;
	}
}
