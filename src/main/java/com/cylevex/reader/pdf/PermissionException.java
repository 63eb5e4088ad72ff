/*
 * PDFException subtype that carries only a message and adds no behavior.
 */
package com.cylevex.reader.pdf;

public class PermissionException extends PDFException {
	private static final long serialVersionUID = 1L;
	
	PermissionException(String msg) {
        super(msg);
    }

}
