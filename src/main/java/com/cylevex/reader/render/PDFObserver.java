/*
 * Callback pair for long PDF work. The worker polls pdfCancelled to stop early, and reports
 * through pdfUpdate a status code plus one int whose meaning depends on that code.
 */
package com.cylevex.reader.render;

/**
 * Progress and cancellation callback handed from the screens into loading, rendering and text
 * blocking. Status codes are handled by PDFHandler: 1 error (arg = string id), 3 loaded,
 * 4 password needed, 5 reset render, 6 progress, 7 progress reset, 8 image refine percent, 9/15
 * page objects partial/complete, 10 page blocked, 12 render pass done, 14 out of memory, 16 page
 * refined, 17 links ready, 18 redraw, 19 thumbnail ready.
 */
public interface PDFObserver
{
	/**
	 * @return true when the work in progress should stop now
	 */
	boolean pdfCancelled();

	void pdfUpdate(int status, int arg);
}
