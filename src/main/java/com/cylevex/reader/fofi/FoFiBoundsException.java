/*
 * Checked exception that FoFiBase.fillBuffer throws when a requested range cannot be buffered.
 */
package com.cylevex.reader.fofi;

class FoFiBoundsException extends Exception {
    private static final long serialVersionUID = 1L;
}
