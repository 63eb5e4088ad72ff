/*
 * Hosts the document viewer. The activity loads a document from each incoming intent into its
 * RenderView, routes options-menu picks and single-letter key shortcuts to that view, and produces
 * shareable or printable copies of the current file. onCreate wires the view to its action bar
 * helper, overlay bars and toolbar, then feeds the launch intent through onNewIntent. Opening a
 * file from the menu uses that same path, so any open document is closed before the next one is
 * initialised. Most actions read the view's RenderState. Text and annotation actions first check
 * the document's permissions and show an alert when one is refused.
 */
package com.cylevex.reader.app;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.render.RenderContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class RenderScreen extends FragmentActivity
{
    /**
     * The document view that does all rendering and editing. It is set in onCreate, and nearly
     * every handler here delegates to it.
     */
    private RenderView rv;

    /**
     * Maps a menu item id to its action. It is shared by onOptionsItemSelected and the G key
     * shortcut in onKeyUp. Ids not listed reach the default case and have no effect.
     */
    private void handleMenu(int id)
    {
        // Fetched once for all cases. The properties case is the only one that allows it to be
        // null or the document to be still loading.
        RenderState rs = rv.getRenderState();
        switch (id) {
            case android.R.id.home: {
                rv.backPressed();
                break;
            }
            case R.id.cer_menu_cab_done: {
                rv.onActionModeDone();
                break;
            }
            case R.id.cer_menu_color: {
                rv.showColorPicker(1);
                break;
            }
            case R.id.cer_menu_fill_color: {
                rv.showColorPicker(2);
                break;
            }
            case R.id.cer_menu_font_size: {
                rv.showFontSizePicker();
                break;
            }
            case R.id.cer_menu_delete: {
                rv.showAnnotDeleteDialog();
                break;
            }
            case R.id.cer_menu_share: {
                // Null means a dialog explaining why has already been shown, so no chooser is
                // started.
                Uri shareURI = getUriForPrintingAndSharing();
                if (shareURI != null) {
                    startActivity(Intent.createChooser(Utils.createShareIntent(this, rs.docTitle, shareURI), null));
                }
                break;
            }
            case R.id.cer_menu_settings: {
                showSettings();
                break;
            }
            case R.id.cer_menu_undo: {
                rv.undoEdit();
                break;
            }
            case R.id.cer_menu_note: {
                rv.showNoteDialog();
                break;
            }
            case R.id.cer_menu_thickness: {
                rv.showThicknessPicker();
                break;
            }
            case R.id.cer_menu_open: {
                // Opening another document is not allowed while annotations are modified.
                if (rs.pdfRender.getAnnotList().hasModifiedAnnots()) {
                    Utils.showAlertDlg(this, R.string.cer_save_to_continue, false);
                }
                else {
                    // A device file browser that starts in the last remembered device directory.
                    final FilesFragment filesFragment = new FilesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt(FilesFragment.ARG_FRAGMENT_ID, FilesFragment.FRAGMENT_ID_DEVICE);
                    bundle.putString(FilesFragment.ARG_CUR_DIR, Prefs.getCurrentDeviceDirectory(this));
                    filesFragment.setArguments(bundle);
                    filesFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> l, View v, int id, long pos) {
                            // The third argument is the clicked position, so it indexes the
                            // adapter. Clicks on items that are not files leave the browser open.
                            FileItem fileItem = (FileItem) l.getItemAtPosition(id);
                            if (fileItem.isFile()) {
                                filesFragment.dismiss();
                                File file = fileItem.getFile();
                                // An explicit intent back to this activity, carrying the FileItem
                                // in string form, goes straight into onNewIntent. The chosen file
                                // therefore loads through the same path as an external open, and
                                // that path also closes the current document.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.fromFile(file),
                                        RenderScreen.this,
                                        RenderScreen.class);
                                intent.putExtra("fileItem", fileItem.toString());
                                RenderScreen.this.onNewIntent(intent);
                            }
                        }
                    });
                    filesFragment.show(getSupportFragmentManager(), "tag_open_file_dialog");
                }
                break;
            }
            case R.id.cer_menu_save: {
                rv.doSave();
                break;
            }
            case R.id.cer_menu_save_as: {
                showSaveAs(false, false);
                break;
            }
            case R.id.cer_menu_print: {
                // Printing needs both the document's print permission and a resolvable URI. The
                // print screen gets the URI as PDF data and the document title as an extra.
                if (rs.pdfRender.okToPrint()) {
                    Uri printURI = getUriForPrintingAndSharing();
                    if (printURI != null) {
                        Intent intent = new Intent(this, PrintDialog.class);
                        intent.setDataAndType(printURI, "application/pdf");
                        intent.putExtra("title", rs.docTitle);
                        startActivity(intent);
                    }
                }
                else {
                    Utils.showAlertDlg(this, R.string.cer_security_print, false);
                }
                break;
            }
            case R.id.cer_menu_properties: {
                if (rs != null && rs.docLoaded) {
                    Utils.showPropertiesDlg(this, rs);
                }
                else {
                    Utils.showWaitPageLoad(this);
                }
                break;
            }
            case R.id.cer_menu_share_text: {
                if (rs.pdfRender.okToExtractText()) {
                    // Sends the selected text as plain text through a chooser, then ends the
                    // selection action mode.
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, rv.getSelectedText());
                    startActivity(Intent.createChooser(shareIntent, null));
                    rv.finishActionMode();
                }
                else {
                    Utils.showAlertDlg(this, R.string.cer_security_copy, false);
                }
                break;
            }
            case R.id.cer_menu_lookup: {
                // Lookup uses the same text-extraction permission as copy and share, but it leaves
                // the action mode open.
                if (rs.pdfRender.okToExtractText()) {
                    Utils.showLookup(this, rv.getSelectedText());
                }
                else {
                    Utils.showAlertDlg(this, R.string.cer_security_copy, false);
                }
                break;
            }
            case R.id.cer_menu_web_search: {
                if (rs.pdfRender.okToExtractText()) {
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, rv.getSelectedText());
                    startActivity(Intent.createChooser(intent, null));
                    rv.finishActionMode();
                }
                else {
                    Utils.showAlertDlg(this, R.string.cer_security_copy, false);
                }
                break;
            }
            case R.id.cer_menu_view: {
                rv.showViewPopup();
                break;
            }
            case R.id.cer_menu_bookmarks: {
                rv.showBookmarksPopup();
                break;
            }
            case R.id.cer_menu_comments: {
                rv.showCommentsPopup();
                break;
            }
            case R.id.cer_menu_search: {
                rv.showSearchPopup();
                break;
            }
            case R.id.cer_menu_zoom_fit_page: {
                // 0 and 1 select fit page and fit width. The fixed zooms pass the percentage times
                // 100, so the 25% item sends 2500 and 100% sends 10000.
                rv.performZoom(0);
                break;
            }
            case R.id.cer_menu_zoom_fit_width: {
                rv.performZoom(1);
                break;
            }
            case R.id.cer_menu_zoom_25: {
                rv.performZoom(2500);
                break;
            }
            case R.id.cer_menu_zoom_50: {
                rv.performZoom(5000);
                break;
            }
            case R.id.cer_menu_zoom_66: {
                rv.performZoom(6600);
                break;
            }
            case R.id.cer_menu_zoom_75: {
                rv.performZoom(7500);
                break;
            }
            case R.id.cer_menu_zoom_90: {
                rv.performZoom(9000);
                break;
            }
            case R.id.cer_menu_zoom_100: {
                rv.performZoom(10000);
                break;
            }
            case R.id.cer_menu_zoom_125: {
                rv.performZoom(12500);
                break;
            }
            case R.id.cer_menu_zoom_150: {
                rv.performZoom(15000);
                break;
            }
            case R.id.cer_menu_zoom_200: {
                rv.performZoom(20000);
                break;
            }
            case R.id.cer_menu_zoom_300: {
                rv.performZoom(30000);
                break;
            }
            case R.id.cer_menu_zoom_400: {
                rv.performZoom(40000);
                break;
            }
            case R.id.cer_menu_add_bookmark: {
                // The dialog gets the view so it can read the current document and page.
                AddBookmarkDialog addBookmarkDlg = new AddBookmarkDialog(this, rv);
                addBookmarkDlg.show();
                break;
            }
            case R.id.cer_menu_remove_bookmark: {
                // Removes only the first bookmark on the most visible page. pageNums and names are
                // parallel vectors, so both lose the same index before the updated info is handed
                // to Bookmarks.add. When no bookmark matches, nothing changes.
                int curPageNum = rs.rc.getMostVisiblePage(null);
                for (int i = 0; i < rs.bookmarkInfo.pageNums.size(); ++i) {
                    int pageNum = rs.bookmarkInfo.pageNums.elementAt(i).intValue();
                    if (curPageNum == pageNum) {
                        rs.bookmarkInfo.pageNums.remove(i);
                        rs.bookmarkInfo.names.remove(i);
                        Bookmarks.add(this, rs.bookmarkInfo);
                        break;
                    }
                }
                break;
            }
            case R.id.cer_menu_highlight:
            case R.id.cer_menu_underline:
            case R.id.cer_menu_crossout: {
                // All three ids share this case. The specific id picks the selection tool, with
                // underline as the remaining choice, and the action mode ends afterwards.
                if (id == R.id.cer_menu_crossout) {
                    rv.setSelectionTool(RenderView.ST_CROSSOUT);
                }
                else if (id == R.id.cer_menu_highlight) {
                    rv.setSelectionTool(RenderView.ST_HIGHLIGHT);
                }
                else {
                    rv.setSelectionTool(RenderView.ST_UNDERLINE);
                }
                rv.finishActionMode();
                break;
            }
            case R.id.cer_menu_select_all: {
                rv.selectAll();
                break;
            }
            case R.id.cer_menu_copy: {
                if (rs.pdfRender.okToExtractText()) {
                    rv.copySelection();
                }
                else {
                    Utils.showAlertDlg(this, R.string.cer_security_copy, false);
                }
                // The action mode ends whether or not copying was permitted.
                rv.finishActionMode();
                break;
            }
            case R.id.cer_menu_sticky_note: {
                // The annotation is requested with the sticky-note type and the localized menu
                // label.
                if (rs.pdfRender.allowAnnotationEdits()) {
                    rv.addAnnotation(PdfAnnot.STICKY_NOTE, getResources().getString(R.string.cer_menu_sticky_note));
                }
                else {
                    Utils.showAlertDlg(this, R.string.cer_security_comments, false);
                }
                rv.finishActionMode();
                break;
            }
            case R.id.cer_menu_go_to_page: {
                GoToPageDialog goToPageDlg = new GoToPageDialog(this, rv);
                goToPageDlg.show();
                break;
            }
            case R.id.cer_menu_read_aloud: {
                // The overlay bars are hidden before read-aloud starts.
                rv.showOverlayBars(false);
                rv.ttsHelper.start();
                break;
            }
            case R.id.cer_menu_rotate_left: {
                // Rotation amounts are in degrees: -90 for left, 90 for right, 180 for a half
                // turn.
                rv.rotate(-90);
                break;
            }
            case R.id.cer_menu_rotate_right: {
                rv.rotate(90);
                break;
            }
            case R.id.cer_menu_rotate_180: {
                rv.rotate(180);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Streams the content at uri into a temp file named from docTitle, in 16 KiB chunks, until
     * read returns -1, and returns that file. Any I/O failure propagates to the caller, and both
     * callers turn it into an alert.
     */
    private File copyToTempFile(Uri uri, String docTitle) throws IOException
    {
        ContentResolver cr = getContentResolver();
        InputStream inStream = cr.openInputStream(uri);
        File tempFile = Device.getTempFile(this, docTitle);
        FileOutputStream fileOut = new FileOutputStream(tempFile);
        byte[] buff = new byte[1024 * 16];
        int len;
        while ((len = inStream.read(buff)) != -1) {
            fileOut.write(buff, 0, len);
        }
        fileOut.close();
        inStream.close();
        return tempFile;
    }

    /**
     * Returns true when path resolves outside the app's private data directory. Both paths are
     * made canonical first, which resolves symbolic links and ".." segments. The appended
     * separator stops a sibling from counting as a child: with a data dir of /data/data/app,
     * /data/data/app/files/a.pdf gives false and /data/data/appX/a.pdf gives true.
     */
    private boolean isOutsideAppDataDir(String path)
    {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return !canonical.equals(dataDir) && !canonical.startsWith(dataDir + File.separator);
        }
        catch (IOException ex) {
            // A path that cannot be resolved counts as inside, so onNewIntent ignores it and falls
            // back to copying the content.
            return false;
        }
    }

    /**
     * Returns a file URI for the current document that can be handed to another activity, or null
     * after showing an alert that explains why.
     */
    private Uri getUriForPrintingAndSharing()
    {
        Uri uri;
        // Autosave runs first, so the file on disk holds saved edits wherever the preferences
        // allow it.
        rv.autoSaveIfPreferredAndPossible();
        RenderState rs = rv.getRenderState();
        File file = new File(rs.fileItem.getPath());
        uri = Uri.fromFile(file);
        // A document opened from a temp copy is copied again, and its modified annotations are
        // written into the new copy, which needs external storage to be mounted. A document opened
        // from its own file is used directly, but only when no annotations are unsaved, because
        // the file would not contain them.
        if (rs.tempFile != null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
                    file = copyToTempFile(uri, rs.docTitle);
                    rv.saveModifiedAnnots(file.getPath(), true, false);
                    uri = Uri.fromFile(file);
                }
                catch (Exception ex) {
                    uri = null;
                    Utils.showAlertDlg(this, R.string.cer_err_operation_failed, false);
                }
            }
            else {
                uri = null;
                Utils.showAlertDlg(this, R.string.cer_err_external_storage_required, false);
            }
        }
        else if (rs.pdfRender.getAnnotList().hasModifiedAnnots()) {
            uri = null;
            Utils.showAlertDlg(this, R.string.cer_save_to_continue, false);
        }
        return uri;
    }

    /**
     * Only the settings screen's return is handled, whatever its result code. Layout, annotation
     * author, status-bar visibility and keep-screen-on are re-applied from preferences that may
     * have changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == Constants.REQUEST_SETTINGS) {
            rv.updateLayout();
            rv.updateAnnotAuthor();
            Utils.handleStatusBarVisibility(this);
            Utils.setKeepScreenOn(this, Prefs.getKeepScreenOn(this));
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to the view instead of the default finish, the same call the home menu item
        // makes.
        rv.backPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The render context gets the new display size so the page layout matches the rotated or
        // resized screen. The selector then gets the new configuration.
        if (rv != null) {
            RenderState rs = rv.getRenderState();
            if (rs != null && rs.rc != null) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                rs.rc.updateDisplaySize(dm.widthPixels, dm.heightPixels);
            }
            rv.selector.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Status-bar and keep-screen-on settings are applied before the layout is set.
        Utils.handleStatusBarVisibility(this);
        Utils.setKeepScreenOn(this, Prefs.getKeepScreenOn(this));

        setContentView(R.layout.cer_render);

        // The view must be wired to its helper, overlay bars and toolbar before onNewIntent runs,
        // because that call initialises the view with the launch document.
        rv = (RenderView) findViewById(R.id.cer_render_view);
        rv.setActionBarHelper(new ActionBarHelper(this));

        // When a particular system shared library is present, the foreground drawable of the
        // view's grandparent FrameLayout is cleared. The loop stops at the first match.
        String[] sharedLibraryNames = getPackageManager().getSystemSharedLibraryNames();
        for (String libName : sharedLibraryNames) {
            if (libName.equalsIgnoreCase("com.samsung.device")) {
                ViewParent parent = rv.getParent();
                if (parent != null) {
                    parent = parent.getParent();
                    if (parent != null && parent instanceof FrameLayout) {
                        FrameLayout layout = (FrameLayout) parent;
                        layout.setForeground(null);
                    }
                }
                break;
            }
        }

        OverlayBars overlayBars = (OverlayBars) findViewById(R.id.cer_overlay_bars);
        rv.setOverlayBars(overlayBars);
        Toolbar toolbar = (Toolbar) findViewById(R.id.cer_toolbar);
        rv.setToolbar(toolbar);

        onNewIntent(getIntent());

        // Logs the throwable, then passes it to the thread group, so the default crash handling
        // still follows the log.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thr, Throwable ex) {
                System.out.println("terminating!");
                ex.printStackTrace();
                thr.getThreadGroup().uncaughtException(thr, ex);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.cer_render, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
    {
        boolean result = true;
        RenderState rs = rv.getRenderState();
        // Shortcuts apply only to a loaded document while read-aloud is inactive. During editing
        // the view sees the key first, and the default handler gets it only if the view returns
        // false.
        if (rs == null || !rs.docLoaded)
            result = super.onKeyUp(keyCode, keyEvent);
        else if (rv.ttsHelper.isActive(false))
            result = super.onKeyUp(keyCode, keyEvent);
        else if (rv.selector.isEditing())
            result = rv.onKeyUp(keyCode, keyEvent) ? true : super.onKeyUp(keyCode, keyEvent);
        else {
            // Single-letter shortcuts. The default handler still receives every key afterwards,
            // and its value becomes the result.
            if (keyCode == KeyEvent.KEYCODE_B) {
                rv.showBookmarksPopup();
            }
            else if (keyCode == KeyEvent.KEYCODE_F || keyCode == KeyEvent.KEYCODE_SEARCH) {
                rv.showSearchPopup();
            }
            else if (keyCode == KeyEvent.KEYCODE_G) {
                // Matches the menu, which enables go-to-page only for documents with more than one
                // page.
                if (rv.getNumPages() > 1)
                    handleMenu(R.id.cer_menu_go_to_page);
            }
            else if (keyCode == KeyEvent.KEYCODE_I) {
                rv.zoomIn();
            }
            else if (keyCode == KeyEvent.KEYCODE_O) {
                rv.zoomOut();
            }
            else if (keyCode == KeyEvent.KEYCODE_R) {
                rv.setReadMode(!rv.isReadingView());
            }
            else if (keyCode == KeyEvent.KEYCODE_P) {
                // Page numbers start at 1, so P on page 1 and N on the last page do nothing. With
                // 5 pages, N on page 5 fails the test 5 < 5.
                int curPage = rv.getPageNum();
                if (curPage > 1)
                    rv.gotoPage(curPage-1, null, true, true);
            }
            else if (keyCode == KeyEvent.KEYCODE_N) {
                int numPages = rv.getNumPages();
                int curPage = rv.getPageNum();
                if (curPage < numPages)
                    rv.gotoPage(curPage+1, null, true, true);
            }
            else if (keyCode == KeyEvent.KEYCODE_W) {
                // W leaves reading view if it is on, then fits the whole page with zoom 0.
                if (rv.isReadingView())
                    rv.setReadMode(false);
                rv.performZoom(0);
            }
            result = super.onKeyUp(keyCode, keyEvent);
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Records whether a document was open, so it is closed before the new one loads and the
        // view is redrawn afterwards.
        boolean docLoaded = false;
        if (rv.getRenderState() != null) {
            docLoaded = rv.getRenderState().docLoaded;
            if (docLoaded == true)
                rv.closeDocWithSave(false);
        }

        // Make getIntent() return the new intent.
        setIntent(intent);

        String docTitle = null;
        String filePath = null;
        File tempFile = null;
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = intent.getScheme();
            String pathSegment = uri.getLastPathSegment();
            if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
                if (pathSegment != null) {
                    if (pathSegment.toLowerCase().startsWith(ContentResolver.SCHEME_FILE + "://")) {
                        String segmentPath = pathSegment.substring(7);
                        if (isOutsideAppDataDir(segmentPath)) {
                            filePath = segmentPath;
                            docTitle = filePath.substring(filePath.lastIndexOf(File.separatorChar)+1);
                        }
                    }
                    else if (pathSegment.toLowerCase().endsWith(".pdf")) {
                        File file = new File(pathSegment);
                        if (file.exists() && isOutsideAppDataDir(pathSegment)) {
                            filePath = pathSegment;
                            docTitle = filePath.substring(filePath.lastIndexOf(File.separatorChar)+1);
                        }
                    }
                }
                if (docTitle == null) {
                    docTitle = NameHelper.getName(this, uri);
                    try {
                        tempFile = copyToTempFile(uri, docTitle);
                        filePath = tempFile.getAbsolutePath();
                    }
                    catch (Exception ex) {
                        // A failed copy shows an alert and returns before the view is initialised.
                        Utils.showAlertDlg(this, R.string.cer_err_open_file, true);
                        return;
                    }
                }
            }
            else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                // File URIs are opened in place and titled by their last path segment.
                filePath = uri.getPath();
                docTitle = pathSegment;
            }
        }
        // The window title falls back to the app name when no document title was found.
        String appTitle = getResources().getString(R.string.cer_app_name);
        if (docTitle != null) {
            appTitle = docTitle;
        }
        setTitle(appTitle);

        String pageNavigation = Prefs.getPageNavigation(this);
        // The default is vertical single-page layout. The preference value cont selects continuous
        // vertical scrolling, and horz selects horizontal single pages.
        int flowMode = RenderContext.LAYOUT_VERTICAL | RenderContext.LAYOUT_SINGLEPAGE;
        if (pageNavigation.equalsIgnoreCase("cont"))
            flowMode = RenderContext.LAYOUT_VERTICAL | RenderContext.LAYOUT_CONTINUOUS;
        else if (pageNavigation.equalsIgnoreCase("horz"))
            flowMode = RenderContext.LAYOUT_HORIZONTAL | RenderContext.LAYOUT_SINGLEPAGE;
        String password = intent.getStringExtra("password");
        String fileItemStr = intent.getStringExtra("fileItem");
        // A FileItem string from the menu's file browser takes precedence over one built from the
        // resolved path.
        final FileItem fileItem = (fileItemStr != null) ? new FileItem(fileItemStr) : new FileItem(new File(filePath));
        // tempFile is non-null only when the content was copied above.
        rv.initView(uri, fileItem, docTitle, password, tempFile, 0, flowMode, true);
        if (docLoaded)
            rv.invalidate();
    }

    @Override
    protected void onPause()
    {
        // Read-aloud is cancelled whenever the activity leaves the foreground.
        if (rv != null)
            rv.ttsHelper.cancel();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // On devices with a hardware menu button, opening the menu ends any selection action mode.
        if (ActionBarHelper.isSystemMenuButtonAvailable())
            rv.finishActionMode();
        // hide items that are actions
        Vector<ActionBarHelper.ActionMenuItem> actionMenuItems = ActionBarHelper.getActionMenuItems(this, R.menu.cer_render, false);
        for (ActionBarHelper.ActionMenuItem actionItem : actionMenuItems) {
            // Only items flagged as shown-as-action are hidden, because they already appear in the
            // action bar. The rest of the inflated menu stays visible.
            if (actionItem.getShownAsAction()) {
                MenuItem mi = menu.findItem(actionItem.getItemId());
                if (mi != null)
                    mi.setVisible(false);
            }
        }

        MenuItem item = menu.findItem(R.id.cer_menu_save);
        if (item != null)
            item.setEnabled(rv.canSave(false));

        // Reading view offers no page fitting or rotation, so those items are hidden or disabled.
        if (rv.isReadingView()) {
            item = menu.findItem(R.id.cer_menu_zoom_fit_page);
            if (item != null)
                item.setVisible(false);
            item = menu.findItem(R.id.cer_menu_zoom_fit_width);
            if (item != null)
                item.setVisible(false);
            item = menu.findItem(R.id.cer_menu_rotate);
            if (item != null)
                item.setEnabled(false);
        }

        // Add and remove bookmark are mutually exclusive. Which one shows depends on whether any
        // bookmark matches the most visible page, the same page the remove action searches for.
        boolean curPageIsBookmarked = false;
        RenderState rs = rv.getRenderState();
        int curPageNum = rs.rc.getMostVisiblePage(null);
        if (rs.bookmarkInfo != null) {
            Enumeration<Integer> e = rs.bookmarkInfo.pageNums.elements();
            while (e.hasMoreElements()) {
                Integer i = e.nextElement();
                if (curPageNum == i.intValue()) {
                    curPageIsBookmarked = true;
                    break;
                }
            }
        }
        item = menu.findItem(R.id.cer_menu_add_bookmark);
        if (item != null)
            item.setVisible(!curPageIsBookmarked);
        item = menu.findItem(R.id.cer_menu_remove_bookmark);
        if (item != null)
            item.setVisible(curPageIsBookmarked);

        item = menu.findItem(R.id.cer_menu_go_to_page);
        if (item != null) {
            // Enabled only when there is more than one page, as with the G key.
            boolean isEnabled = rv.getNumPages() > 1;
            item.setEnabled(isEnabled);
        }

        if (Utils.isNook()) {
            item = menu.findItem(R.id.cer_menu_read_aloud);
            if (item != null)
                item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item is reported as handled, including ids that handleMenu ignores.
        int id = item.getItemId();
        handleMenu(id);
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The brightness preference is re-applied on every resume, so a change made in settings
        // takes effect on return.
        Utils.setBrightness(this, Prefs.getBrightness(this));
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Pad the title with leading spaces
        super.setTitle("  " + title);
    }

    public void showSettings()
    {
        Intent intent = new Intent(this, SettingsScreen.class);
        intent.putExtra(SettingsScreen.EXTRA_GENERAL_SETTINGS, true);
        // Started for a result so that onActivityResult re-applies the changed preferences.
        startActivityForResult(intent, Constants.REQUEST_SETTINGS);
    }

    public void showSaveAs(boolean closeDoc, final boolean exit)
    {
        SaveAsDialog dlg = new SaveAsDialog(this, rv);
        // With closeDoc set, the document is closed once the dialog is dismissed by any means, and
        // exit is passed through to closeDoc.
        if (closeDoc) {
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    rv.closeDoc(exit);
                }
            });
        }
        dlg.show();
    }

    /**
     * Updates the overlay bars when a document is loaded.
     * @param invalidateOnly passed on to OverlayBars.updateViews()
     */
    public void updateSiblingViews(boolean invalidateOnly)
    {
        // The overlay bars are left alone until a document has finished loading.
        if (rv != null && rv.getRenderState() != null && rv.getRenderState().docLoaded) {
            OverlayBars overlayBars = (OverlayBars) findViewById(R.id.cer_overlay_bars);
            if (overlayBars != null)
                overlayBars.updateViews(invalidateOnly);
        }
    }
}
