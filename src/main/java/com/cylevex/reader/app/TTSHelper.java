/*
 * Reads the current document aloud through Android TextToSpeech, one sentence at a time, and
 * highlights each sentence as it is spoken. start creates the engine, or reuses it by calling
 * onInit directly. onInit checks the language, keeps the screen on, locks the orientation and
 * calls next when the page is blocked. Each finished utterance calls next again, which runs on the
 * UI thread. next reads any selected text first; otherwise it splits the page text into sentences,
 * keeps the spoken span in objRange and turns the page at its end. cancel undoes the setup, and
 * both next and cancel lock on this helper.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.widget.Toast;

import com.cylevex.reader.blocker.Location;
import com.cylevex.reader.blocker.ObjRange;
import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.render.XYRect;

import java.util.HashMap;
import java.util.Locale;

public class TTSHelper implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
    private RenderView renderView;
    private TextToSpeech textToSpeech;
    private boolean active;
    private Toast toast;
    /**
     * Orientation the activity requested before onInit locked it; cancel restores it only while
     * orientationLocked is set.
     */
    private int orientation;
    private boolean orientationLocked;
    private String pageText;
    /**
     * Span of the sentence being spoken, inclusive at both ends once next decrements end; null
     * means the current page has not been started.
     */
    private ObjRange objRange;
    private SentenceBreaker sentenceBreaker;
    /**
     * Non-null while a selection is being read; the next call to next then cancels instead of
     * moving to page text.
     */
    private String selectedText;
    private int highlightColor;

    /**
     * Splits text into sentences on ". ", "? ", "! " or a newline, keeping the punctuation but not
     * the newline.
     */
    private class SentenceBreaker
    {
        private String  text;       // text to break
        private int     len;        // length of text to break
        /**
         * Starts at 0, so the first call to next begins at the start of the text.
         */
        private int     pos;        // position of next character

        public SentenceBreaker(String txt)
        {
            text = txt;
            len = txt.length();
        }

        /**
         * Skips leading spaces and newlines, then ends the sentence at the earliest break found,
         * or at the end of the text. Returns the exclusive end, or -1 once only whitespace
         * remains. For "Hi. Yo", the first call returns 3 at "Hi.". The second call skips the
         * space and returns 6. The third returns -1.
         */
        public int next()
        {
            int p;
            int end=len;
            int next = -1;
            while (pos<end && (text.charAt(pos)==' ' || text.charAt(pos)=='\n'))
                pos++;
            if (pos!=end) {
                p = text.indexOf(". ",pos);
                if (p!=-1 && p<end)
                    end = p+1;
                p = text.indexOf("? ",pos);
                if (p!=-1 && p<end)
                    end = p+1;
                p = text.indexOf("! ",pos);
                if (p!=-1 && p<end)
                    end = p+1;
                p = text.indexOf("\n",pos);
                if (p!=-1 && p<end)
                    end = p;
                pos = end;
                next = pos;
            }
            return next;
        }
    }

    public TTSHelper(RenderView renderView)
    {
        this.renderView = renderView;
        // Colour read once from resources and used to highlight the spoken sentence.
        highlightColor = renderView.getContext().getResources().getColor(com.cylevex.reader.app.R.color.cer_tts_highlight);
    }

    public int getHightlightColor()
    {
        return highlightColor;
    }

    public ObjRange getObjRange()
    {
        // Returns null when not reading, so a stale range from a finished session is never
        // highlighted.
        return active ? objRange : null;
    }

    /**
     * Returns true only if reading was active. It shuts the engine down and clears it, so the next
     * start builds a new one.
     */
    public boolean cancel()
    {
        boolean cancelled = false;
        synchronized(this) {
            if (active) {
                active = false;
                if (toast!=null) {
                    toast.cancel();
                    toast = null;
                }
                if (textToSpeech!=null) {
                    textToSpeech.stop();
                    textToSpeech.shutdown();
                    textToSpeech = null;
                }
                if (orientationLocked) {
                    ((Activity)renderView.getContext()).setRequestedOrientation(orientation);
                    orientationLocked = false;
                }
                Activity activity = (Activity)renderView.getContext();
                Utils.setKeepScreenOn(activity,Prefs.getKeepScreenOn(activity));
                objRange = null;
                pageText = null;
                // Reading a selection had ended its action mode, so the action mode is restarted
                // here.
                if (selectedText!=null) {
                    renderView.startActionMode();
                    selectedText = null;
                }
                if (!Prefs.getCommentingTools(renderView.getContext()).equals("hidden") && Prefs.getToolbarPinned(renderView.getContext()))
                    renderView.getToolbar().show(true);
                renderView.postInvalidate();
                cancelled = true;
            }
        }
        return cancelled;
    }

    /**
     * Maps the single character at pos to page rectangles and converts the centre of the first one
     * to screen coordinates. The character counts as visible only if that point lies within the
     * view's bounds, edges included.
     */
    private boolean isVisible(int pos)
    {
        boolean ret = false;
        ObjRange range = new ObjRange(pos,pos);
        PageRect r = renderView.getRenderState().pdfRender.getPageRectFromObjRange(range,false,renderView.isReadingView(),renderView.getPageNum());
        if (r!=null && r.rects.size()>0) {
            XYRect q = r.rects.firstElement();
            Point pt = renderView.getScreenPoint(renderView.getPageNum(),q.x+q.width/2,q.y+q.height/2);
            if (pt.x>=0 && pt.x<=renderView.getWidth() && pt.y>=0 && pt.y<=renderView.getHeight())
                ret = true;
        }
        return ret;
    }

    /**
     * The toast is built once and reused on later calls until cancel clears it.
     */
    public boolean isActive(boolean toastMsg)
    {
        boolean ret = active;
        if (ret) {
            if (toastMsg) {
                if (toast==null) {
                    toast = Toast.makeText(renderView.getContext(),renderView.getContext().getResources().getString(R.string.cer_misc_cancel_read_aloud),Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
                }
                toast.show();
            }
        }
        return ret;
    }

    /**
     * Does nothing unless the engine reports SUCCESS. active becomes true only when the chosen
     * language is available.
     */
    public void onInit(int status)
    {
        if (status == TextToSpeech.SUCCESS) {
            final Activity activity = (Activity)renderView.getContext();
            Locale loc = Prefs.getReadAloudLang(activity);
            int avail = textToSpeech.isLanguageAvailable(loc);
            if (avail==TextToSpeech.LANG_AVAILABLE || avail==TextToSpeech.LANG_COUNTRY_AVAILABLE || avail==TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                active = true;
                textToSpeech.setOnUtteranceCompletedListener(this);
                textToSpeech.setLanguage(Prefs.getReadAloudLang(activity));
                Utils.setKeepScreenOn(activity,true);

                // set up screen orientation
                orientation = activity.getRequestedOrientation();
                int cur = activity.getResources().getConfiguration().orientation;
                // Pins the current portrait or landscape orientation; any other configuration
                // leaves orientationLocked false.
                if (cur==Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationLocked = true;
                } else if (cur==Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    orientationLocked = true;
                }

                // Speaking starts here only when the page is already blocked.
                if (renderView.getRenderState().pageBlocked)
                    next();
            } else if (avail == TextToSpeech.LANG_MISSING_DATA) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(R.string.cer_app_name);
                dlg.setMessage(R.string.cer_err_read_aloud_lang_install);
                dlg.setPositiveButton(R.string.cer_misc_yes,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Intent intent = new Intent();
                        intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                        activity.startActivity(intent);
                    }
                });
                dlg.setNegativeButton(R.string.cer_misc_no, null);
                dlg.show();
            } else {
                Utils.showAlertDlg(activity,R.string.cer_err_read_aloud_error,false);
            }
        }
    }

    /**
     * The engine calls this when an utterance ends, so each finished sentence triggers the next
     * one while active.
     */
    public void onUtteranceCompleted(String utteranceId)
    {
        if (active) {
            next();
        }
    }

    /**
     * Posts its work to the UI thread and locks on the helper, so it cannot interleave with
     * cancel.
     */
    public void next()
    {
        ((Activity)renderView.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                synchronized(TTSHelper.this) {
                    if (active) {
                        if (selectedText==null) {
                            // check first if there is selected text to read
                            selectedText = renderView.getSelectedText();
                            if (selectedText!=null) {
                                renderView.finishActionMode();
                                HashMap<String,String> hash = new HashMap<String,String>();
                                hash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"UID");
                                // QUEUE_FLUSH drops anything still queued. The utterance id is
                                // needed for onUtteranceCompleted to be called.
                                textToSpeech.speak(selectedText,TextToSpeech.QUEUE_FLUSH,hash);
                            } else {
                                int start;
                                int end;
                                if (objRange==null) {
                                    // get page text
                                    pageText = renderView.getRenderState().pdfRender.getPageText(renderView.getPageNum());
                                    sentenceBreaker = new SentenceBreaker(pageText);

                                    // start at beginning of page
                                    start = 0;
                                    end = 0;
                                    objRange = new ObjRange(start,end);

                                    // if playing the real page, skip past invisible text
                                    if (renderView.isReadingView()) {
                                        // In reading view the start moves forward sentence by
                                        // sentence until the first character is on screen, or the
                                        // text runs out (-1).
                                        while (objRange.start!=-1 && !isVisible(objRange.start))
                                            objRange.start = sentenceBreaker.next();
                                    }
                                } else {
                                    // skip past last character that was spoken
                                    objRange.start = objRange.end + 1;
                                }

                                // get next sentence
                                objRange.end = sentenceBreaker.next();
                                // -1 means the page has no sentences left.
                                if (objRange.end!=-1) {
                                    // get text from range
                                    String s = pageText.substring(objRange.start,objRange.end);

                                    // adjust end past last character
                                    objRange.end--;

                                    // highlight text in document
                                    renderView.gotoLocation(renderView.getPageNum(),Location.TYPE_TEXT_TTS,null,Location.OPT_NONE,false);

                                    // call the tts engine to read the page text
                                    HashMap<String,String> hash = new HashMap<String,String>();
                                    hash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"UID");
                                    textToSpeech.speak(s,TextToSpeech.QUEUE_FLUSH,hash);
                                } else {
                                    // get next page
                                    objRange = null;
                                    // Clearing objRange makes the next call load the new page's
                                    // text; on the last page reading stops.
                                    if (renderView.getPageNum()<renderView.getNumPages())
                                        renderView.gotoPage(renderView.getPageNum()+1,null,true,true);
                                    else
                                        cancel();
                                }
                            }
                        } else {
                            // The selection has already been spoken, so reading ends here rather
                            // than going on to page text.
                            cancel();
                        }
                    }
                }
            }
        });
    }

    /**
     * Hides the toolbar. A new engine calls onInit when it is ready, while an existing engine gets
     * onInit called directly with SUCCESS.
     */
    public void start()
    {
        renderView.getToolbar().show(false);
        if (textToSpeech==null) {
            textToSpeech = new TextToSpeech(renderView.getContext(),TTSHelper.this);
        } else {
            onInit(TextToSpeech.SUCCESS);
        }
    }
}
