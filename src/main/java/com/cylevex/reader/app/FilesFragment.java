/*
 * Shows PDF documents in one of three lists, chosen by the fragment-id argument: recently opened
 * documents, folders on device storage, or cloud accounts and their cached folders. It can be
 * embedded in a screen or shown as an open-file or select-folder dialog, depending on the fragment
 * tag. refresh starts a listing; device and cloud listings arrive later through onFilesListed, and
 * updateView puts the items into whichever of the grid or list is active. After each new listing
 * the first onScroll starts a chain of thumbnail loads, where each onThumbnailComplete asks for
 * the next position. Scroll positions are remembered per directory and restored when a listing
 * arrives.
 */
package com.cylevex.reader.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Serves as the listener for its own file, account, thumbnail, click and scroll operations, so
 * each asynchronous result comes back into one of the callbacks below.
 */
public class FilesFragment extends DialogFragment
                           implements OperationListener,
                                      ThumbnailManager.ThumbnailListener,
                                      AdapterView.OnItemClickListener,
                                      AbsListView.OnScrollListener {
  /**
   * Values for ARG_FRAGMENT_ID in the arguments bundle; with no arguments, or with
   * FRAGMENT_ID_NONE, none of the three kinds matches and refresh lists nothing.
   */
  public final static int FRAGMENT_ID_NONE       = 0;
  public final static int FRAGMENT_ID_RECENT     = 1;
  public final static int FRAGMENT_ID_DEVICE     = 2;
  public final static int FRAGMENT_ID_CLOUD      = 3;
  public final static String ARG_FRAGMENT_ID     = "arg_fragment_id";
  public final static String ARG_CUR_DIR         = "arg_cur_dir";
  /**
   * Compared with getTag(), so dialog behaviour depends on the tag passed when the fragment is
   * shown.
   */
  public final static String TAG_OPEN_FILE_DIALOG    = "tag_open_file_dialog";
  public final static String TAG_SELECT_FOLDER_DIALOG = "tag_select_folder_dialog";

  /**
   * Step added to a finished thumbnail's position to choose where the next search starts; see
   * thumbIncrement.
   */
  private final static int DIR_BACKWARD = -1;
  private final static int DIR_FORWARD  = +1;

  /**
   * Off-screen thumbnails are prefetched only while thumbnailManager.cacheAvailable() reports more
   * than this amount.
   */
  private final static int RESERVE_CACHE_CAPACITY = 20000;
  /**
   * Sentinel meaning "no position". It is used for curPos, for nextThumbnail results, and for
   * firstVisiblePos when a new listing is waiting for its first thumbnail pass.
   */
  private final static int    INVALID_POS = Integer.MIN_VALUE;

  /**
   * Reports rename and delete results, and a chosen layout change, to the owner of this fragment.
   */
  interface OnViewChangedListener {
    void onItemsChanged();
    void onLayoutChanged();
  }

  /**
   * Saved scroll state of one directory: the first visible adapter position and that row's top in
   * pixels, which is negative when the row is partly scrolled off.
   */
  private static class DirPosOffset {
    public int pos;
    public int offset;

    public DirPosOffset(int pos, int offset) {
      this.pos = pos;
      this.offset = offset;
    }
  }

  /* private members */
  private String ext = ".pdf";
  /**
   * Directory being shown. It stays null for the recent list, which never reads it.
   */
  private String curDir;
  private FileAdapter fileAdapter;
  private TextView statusLabel;
  private TextView emptyView;
  private GridView gridView;
  private ListView listView;
  private ActionMode actionMode;
  private ThumbnailManager thumbnailManager;
  /**
   * Position whose thumbnail is loading, or INVALID_POS when the chain has stopped.
   */
  private int curPos = INVALID_POS;
  /**
   * First visible position from the last onScroll. INVALID_POS here makes the next onScroll start
   * a new thumbnail chain.
   */
  private int firstVisiblePos;
  /**
   * DIR_FORWARD while filling the screen and the area below it; calcNextThumbnailPos switches it
   * to DIR_BACKWARD once that area is done.
   */
  private int thumbIncrement = DIR_FORWARD;
  /**
   * Set between onPause and onResume so listings and thumbnails that finish late do not touch the
   * views.
   */
  private boolean paused = false;
  /**
   * True from the start of a touch or fling scroll until the list is idle again.
   */
  private boolean scrolling = false;
  private SyncServiceReceiver syncServiceReceiver;
  private AccountManager accountManager;
  private DialogInterface.OnClickListener clickListener;
  private OnViewChangedListener viewChangedListener;
  private AdapterView.OnItemClickListener itemClickListener;
  /**
   * Keyed by directory path; entries are written when leaving or refreshing a directory and read
   * in onFilesListed.
   */
  private HashMap<String, DirPosOffset> dirPosOffsets = new HashMap<String, DirPosOffset>();

  /**
   * The recent list always gives false. For the other two kinds, the root (storage root or cloud
   * cache root) gives false, compared without case.
   */
  public boolean canNavigateUp() {
    boolean canNavigateUp = false;
    if (isDeviceFragment())
      canNavigateUp = !curDir.equalsIgnoreCase(Device.getStorageRoot());
    else if (isCloudFragment())
      canNavigateUp = !curDir.equalsIgnoreCase(Device.getCachePath(getActivity(), Device.CACHE_DIR_CLOUD));

    return canNavigateUp;
  }

  /**
   * Called by owners before they change what is shown, so that checked positions do not carry over
   * to other items.
   */
  public void finishActionMode() {
    if (actionMode != null)
      actionMode.finish();
  }

  public String getCurDir() {
    return curDir;
  }

  /**
   * Resets the directory being left to the top, so entering it again starts at its first row.
   * Returns false at the root so the caller can handle back itself.
   */
  public boolean navigateUp() {
    boolean result = true;
    if (canNavigateUp()) {
      saveDirPosOffset(true);
      setCurDir(FileItem.getParent(curDir));
      saveCurDir();
    }
    else
      result = false;

    return result;
  }

  /**
   * Shown when a recent entry no longer opens. Yes removes the entry from both bookmarks and
   * recent documents, then rebuilds the list.
   */
  private void promptRemoveRecent(final FileItem fileItem) {
    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
    dlg.setTitle(R.string.cer_app_name);
    dlg.setMessage(R.string.cer_err_recent_file_not_found);
    dlg.setPositiveButton(R.string.cer_misc_yes,
                          new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        Bookmarks.remove(getActivity(), fileItem);
        RecentDocuments.remove(getActivity(), fileItem);
        refresh();
      }
    });
    dlg.setNegativeButton(R.string.cer_misc_no, null);
    dlg.show();
  }
  /**
   * The recent list and the cloud account list are built at once, so firstVisiblePos is reset here
   * to start thumbnails. Device and cloud folder listings are only requested here; the view
   * changes when onFilesListed gets the results. Any action mode ends first because its checked
   * positions refer to the old items.
   */
  public synchronized void refresh() {
    if (actionMode != null)
      actionMode.finish();

    if (isRecentFragment()) {
      firstVisiblePos = INVALID_POS;
      FileItem items[] = RecentDocuments.getFileItems(getActivity());
      updateView(items);
      updateStatusBar(null);
    }
    else if (isDeviceFragment()) {
      updateStatusBar(getString(R.string.cer_misc_please_wait));
      Device.list(getActivity(), curDir, ext, this);
    }
    else if (isCloudFragment()) {
      // Inside an account, the remote folder is listed and a file sync is started. At the cloud
      // root the local list of accounts is shown, and account info is synced only if there is at
      // least one account.
      if (canNavigateUp()) {
        updateStatusBar(getString(R.string.cer_misc_please_wait));
        Account account = accountManager.find(curDir);
        account.list(curDir, this);
        SyncService.syncFiles(getActivity());
      }
      else {
        firstVisiblePos = INVALID_POS;
        FileItem[] accountItems = accountManager.getFileItems(false);
        if (accountItems.length > 0)
          SyncService.syncAccountInfo(getActivity());
        updateView(accountItems);
        updateStatusBar(null);
      }
    }
  }

  /**
   * Does not save the scroll position or persist the directory; callers that need that call
   * saveDirPosOffset first and saveCurDir after.
   */
  public void setCurDir(String d) {
    curDir = d;
    refresh();
  }

  public void setOnClickListener(DialogInterface.OnClickListener listener) {
    clickListener = listener;
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    itemClickListener = listener;
  }

  public void setOnViewChangedListener(OnViewChangedListener listener) {
    viewChangedListener = listener;
  }

  /* callback methods */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    // Context-item selections are sent to every fragment, so only the one visible to the user
    // acts. The others return false and leave the event to the rest.
    if (getUserVisibleHint()) {
      result = true;
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      FileItem fileItems[] = new FileItem[1];
      fileItems[0] = (FileItem) getActiveView().getItemAtPosition(info.position);

      // The context menu always targets a single item, so each case works on a one-element array.
      switch (item.getItemId()) {
      case R.id.cer_menu_clear_recent:
        RecentDocuments.remove(getActivity(), fileItems);
        refresh();
        break;
      case R.id.cer_menu_rename:
        RenameDialog renameDlg = new RenameDialog(getActivity(), this, fileItems[0]);
        renameDlg.show();
        break;
      case R.id.cer_menu_delete:
        delete(fileItems);
        break;
      case R.id.cer_menu_share:
        Intent intent = Utils.createShareIntent(getActivity(),
                                                fileItems[0].getName(getActivity()),
                                                Uri.fromFile(fileItems[0].getFile()));
        getActivity().startActivity(Intent.createChooser(intent, null));
        break;
      case R.id.cer_menu_details:
        FileItem fileItem = fileItems[0];
        if (fileItem.isAccount()) {
          Account account = accountManager.find(fileItem.getPath());
          Utils.showAccountDetailsDlg(getActivity(), account);
        }
        else
          Utils.showFileDetailsDlg(getActivity(), fileItem);
        break;
      default:
        break;
      }
    }

    return result;
  }

  /**
   * Also creates the account manager, thumbnail manager and adapter that the view, refresh and the
   * thumbnail callbacks all use.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A saved-state bundle, when present, is read instead of the arguments. If neither holds a
    // directory, device and cloud fragments use the directory stored in preferences.
    Bundle args = (savedInstanceState != null) ? savedInstanceState : getArguments();
    if (args != null) {
      String s = args.getString(ARG_CUR_DIR);
      if (s != null)
        curDir = s;
    }

    if ((curDir == null) && isDeviceFragment())
      curDir = Prefs.getCurrentDeviceDirectory(getActivity());
    else if ((curDir == null) && isCloudFragment())
      curDir = Prefs.getCurrentCloudDirectory(getActivity());

    setHasOptionsMenu(true);
    accountManager = AccountManager.getInstance(getActivity());
    thumbnailManager = new ThumbnailManager(getActivity());
    fileAdapter = new FileAdapter(getActivity(), thumbnailManager);
  }

  /**
   * Builds the dialog form of the fragment; onCreateView returns null in this case because the
   * content view is made here.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A select-folder dialog passes a null extension into the device listing in place of the PDF
    // filter.
    if (TAG_SELECT_FOLDER_DIALOG.equals(getTag()))
      ext = null;
    View v = createView(LayoutInflater.from(getActivity()));
    v.setMinimumWidth(10000);
    v.setMinimumHeight(10000);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
      .setView(v)
      .setNegativeButton(R.string.cer_misc_cancel,
                         new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // Cancel and OK both forward to the owner's click listener before dismissing, so the
          // owner can tell them apart by whichButton and read getCurDir.
          if (clickListener != null)
            clickListener.onClick(dialog, whichButton);
          dialog.dismiss();
        }
      });
    if (TAG_OPEN_FILE_DIALOG.equals(getTag()))
      builder.setTitle(R.string.cer_menu_open);
    else if (TAG_SELECT_FOLDER_DIALOG.equals(getTag())) {
      builder.setTitle(R.string.cer_misc_select_folder);
      builder.setPositiveButton(R.string.cer_misc_ok,
                                new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          if (clickListener != null)
            clickListener.onClick(dialog, whichButton);
          dialog.dismiss();
        }
      });
    }
    Dialog dlg = builder.create();
    dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back climbs one folder while that is possible and consumes the key; at the root it is
        // left to the dialog, which closes.
        boolean result = false;
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
            && (keyCode == KeyEvent.KEYCODE_BACK) && canNavigateUp()) {
          setCurDir(FileItem.getParent(curDir));
          result = true;
        }
        return result;
      }
    });
    return dlg;
  }

  /**
   * Builds the per-item menu used when the multi-choice action mode is not set up (see
   * initFileView).
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Only the embedded fragment gets a menu, and never for the ".." row. The single item counts
    // as one checked item and as one account when it is an account.
    if (getDialog() == null) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      FileItem fileItem = (FileItem) getActiveView().getItemAtPosition(info.position);
      if (!fileItem.isUp()) {
        getActivity().getMenuInflater().inflate(R.menu.cer_file_actions, menu);
        updateMenu(menu, fileItem.isAccount() ? 1 : 0, 1, fileItem.isDirectory());
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    getActivity().getMenuInflater().inflate(R.menu.cer_files, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
    // Embedded use builds the view here; in dialog use getDialog() is set and the view was already
    // built in onCreateDialog.
    return (getDialog() == null) ? createView(inflater) : null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (thumbnailManager != null)
      thumbnailManager.stop();
  }

  /**
   * Layout items only store the choice and tell the owner; the views are switched by a later
   * updateView.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    case R.id.cer_menu_view_list:
      // getActiveView, updateView and onPrepareOptionsMenu use the same layout codes.
      Prefs.setFileViewLayout(getActivity(), FileAdapter.FILE_VIEW_LIST);
      if (viewChangedListener != null)
        viewChangedListener.onLayoutChanged();
      break;

    case R.id.cer_menu_view_icons:
      Prefs.setFileViewLayout(getActivity(), FileAdapter.FILE_VIEW_ICONS);
      if (viewChangedListener != null)
        viewChangedListener.onLayoutChanged();
      break;

    // Refresh sends the current directory back to the top before listing it again.
    case R.id.cer_menu_refresh:
      saveDirPosOffset(true);
      refresh();
      break;

    case R.id.cer_menu_clear_recent_docs:
      RecentDocuments.removeAll(getActivity());
      refresh();
      break;

    case R.id.cer_menu_add_account:
      accountManager.showAddAccountDialog(getActivity(), this);
      break;

    default:
      result = super.onOptionsItemSelected(item);
      break;
    }
    return result;
  }

  /**
   * Only the layout toggle that switches away from the current layout is shown. Refresh appears
   * for device folders and inside cloud accounts; clear-recent appears only when the recent list
   * has items.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    int layout = Prefs.getFileViewLayout(getActivity());
    MenuItem item = menu.findItem(R.id.cer_menu_view_list);
    item.setVisible(layout != FileAdapter.FILE_VIEW_LIST);
    item = menu.findItem(R.id.cer_menu_view_icons);
    item.setVisible(layout != FileAdapter.FILE_VIEW_ICONS);
    item = menu.findItem(R.id.cer_menu_refresh);
    if (item != null)
      item.setVisible(isDeviceFragment() || (isCloudFragment() && canNavigateUp()));
    item = menu.findItem(R.id.cer_menu_clear_recent_docs);
    if (item != null)
      item.setVisible(isRecentFragment() && (fileAdapter.getCount() > 0));
    item = menu.findItem(R.id.cer_menu_add_account);
    if (item != null)
      item.setVisible(isCloudFragment());
  }

  /**
   * Stops listening for sync broadcasts, drops queued thumbnails and saves where the user is
   * scrolled, so the next listing returns to that spot.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (syncServiceReceiver != null) {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncServiceReceiver);
      syncServiceReceiver = null;
    }
    paused = true;
    if (thumbnailManager != null)
      thumbnailManager.cancelAll();
    saveDirPosOffset(false);
  }

  /**
   * The sync receiver only exists while the fragment is resumed. The list is rebuilt on every
   * resume.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (syncServiceReceiver == null) {
      syncServiceReceiver = new SyncServiceReceiver();
      IntentFilter intentFilter = new IntentFilter(SyncService.ACTION_SYNC_SERVICE);
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncServiceReceiver, intentFilter);
    }
    paused = false;
    refresh();
  }

  /**
   * Writes the directory to preferences rather than to outState; onCreate reads it back from there
   * when the bundle has no directory.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    saveCurDir();
    super.onSaveInstanceState(outState);
  }

  /**
   * Returns the next position whose item is an existing file, or INVALID_POS to end the chain.
   * Holds the adapter lock so the items cannot be replaced during the search.
   */
  private int calcNextThumbnailPos(int pos) {
    synchronized (fileAdapter) {
      if (thumbnailManager != null) {
        AbsListView activeView = getActiveView();
        int count = activeView.getCount();
        int firstPos = activeView.getFirstVisiblePosition();
        int lastPos = activeView.getLastVisiblePosition();

        if (lastPos < count) {
          // First, the visible rows from pos downward.
          if ((pos >= firstPos) && (pos <= lastPos)) {
            for (int i = pos; i <= lastPos; i += 1) {
              FileItem fileItem = fileAdapter.getItem(i);
              if (fileItem.isFile() && fileItem.exists())
                return i;
            }
          }

          // Then, if the cache has room, a window of seven screens around the visible rows. With
          // rows 10 to 19 visible and 200 items, window is 70, lowPos is 0 and highPos is 70.
          if (thumbnailManager.cacheAvailable() > RESERVE_CACHE_CAPACITY) {
            int numPerScreen = lastPos - firstPos + 1;
            int window = numPerScreen * 7; // load immediate + (half before + half after) + scrollable left over.
            int lowPos = Math.max(firstPos - (window / 2), 0);
            int highPos = Math.min(lowPos + window, count - 1);
            // With rows 100 to 109 visible and 120 items, highPos is clamped to 119. lowPos then
            // moves from 65 down to 49, so the window still covers 70 rows.
            lowPos = Math.max(highPos - window, 0); // adjust in case high end does not have enough

            // Next, forward through the rows below the screen up to highPos.
            if ((pos > lastPos) && (pos <= highPos)) {
              for (int i = pos; i <= highPos; i += 1) {
                FileItem fileItem = fileAdapter.getItem(i);
                if (fileItem.isFile() && fileItem.exists())
                  return i;
              }
            }

            // Once past highPos, the search turns around just above the first visible row and goes
            // backward. The flag makes onThumbnailComplete keep stepping down.
            if (pos > highPos) {
              pos = firstPos - 1;
              thumbIncrement = DIR_BACKWARD;
            }

            // Last, backward through the rows above the screen down to lowPos.
            if ((pos >= lowPos) && (pos < firstPos)) {
              for (int i = pos; i >= lowPos; i -= 1) {
                FileItem fileItem = fileAdapter.getItem(i);
                if (fileItem.isFile() && fileItem.exists())
                  return i;
              }
            }
          }
        }

        // Nothing left to load, so the next chain starts forward again.
        thumbIncrement = DIR_FORWARD;
      }

      return INVALID_POS;
    }
  }

  /**
   * Returns null below API 11; the multi-choice action mode that calls it is only set up from API
   * 11.
   */
  private Intent createShareIntent() {
    Intent intent = null;
    if (Build.VERSION.SDK_INT >= 11) {
      String shareDocTitle = null;
      AbsListView activeView = getActiveView();
      int checkedCount = activeView.getCheckedItemCount();
      int totalCount = activeView.getCount();
      Uri docUris[] = new Uri[checkedCount];
      // Collects file URIs in list order and stops as soon as all checked rows are found.
      for (int i = 0, j = 0; (i < totalCount) && (j < checkedCount); i += 1) {
        if (activeView.isItemChecked(i)) {
          FileItem fileItem = (FileItem) activeView.getItemAtPosition(i);
          docUris[j++] = Uri.fromFile(fileItem.getFile());
          if (checkedCount == 1)
            shareDocTitle = fileItem.getName(getActivity());
        }
      }

      // A single file is shared with its name as the title; several files use the multi-URI form.
      if (checkedCount == 1)
        intent = Utils.createShareIntent(getActivity(), shareDocTitle, docUris[0]);
      else
        intent = Utils.createShareIntent(getActivity(), docUris);
    }
    
    return intent;
  }

  private View createView(LayoutInflater inflater) {
    View view = inflater.inflate(R.layout.cer_files, null);
    statusLabel = (TextView) view.findViewById(R.id.cer_status_label);
    emptyView = (TextView) view.findViewById(android.R.id.empty);
    gridView = (GridView) view.findViewById(R.id.cer_grid);
    int thumbSize = Utils.getThumbSize(getActivity());
    // Adds 20% for the label, so a 100-pixel thumbnail gives a 120-pixel column.
    thumbSize += (thumbSize * 20) / 100; // add space for labels
    gridView.setColumnWidth(thumbSize);
    // Both views are set up here; updateView decides which one is shown and has the adapter.
    initFileView(gridView, view);
    listView = (ListView) view.findViewById(R.id.cer_list_with_icons);
    initFileView(listView, view);
    return view;
  }

  /**
   * Asks for confirmation, naming one item or giving the count. The deletions finish through
   * onFilesDeleted or onOperationFailed.
   */
  private void delete(final FileItem fileItems[]) {
    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
    dlg.setTitle(R.string.cer_app_name);
    String msg;
    if (fileItems.length == 1)
      msg = Utils.replace(getActivity(), R.string.cer_confirm_delete,
                          "%1", fileItems[0].getName(getActivity()));
    else
      msg = Utils.replace(getActivity(), R.string.cer_confirm_delete_multiple,
                          "%1", Integer.toString(fileItems.length));
      dlg.setMessage(msg);
      dlg.setPositiveButton(R.string.cer_misc_yes,
                            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // The first item decides the kind: if it is an account, every selected item is removed
          // as an account and the cloud root is shown again.
          if (fileItems[0].isAccount()) {
            for(FileItem fileItem : fileItems)
              accountManager.remove(fileItem.getPath(), FilesFragment.this);
            setCurDir(Device.getCachePath(getActivity(), Device.CACHE_DIR_CLOUD));
            saveCurDir();
          }
          else {
            // Otherwise device files and each account's files go to their own delete call, split
            // by getFilteredItems.
            FileItem deviceItems[] = getFilteredItems(fileItems, null);
            if (deviceItems.length > 0)
              Device.delete(getActivity(), deviceItems, FilesFragment.this);

            Vector<Account> accounts = accountManager.getAccounts();
            for(Account account : accounts) {
              FileItem accountItems[] = getFilteredItems(fileItems, account);
              if (accountItems.length > 0)
                account.delete(getActivity(), accountItems, FilesFragment.this);
            }
          }
        }
      });
      dlg.setNegativeButton(R.string.cer_misc_no, null);
      // An outside touch does not dismiss the confirmation.
      dlg.show().setCanceledOnTouchOutside(false);
  }

  /**
   * Reads the stored layout each time, so it follows a layout change right away.
   */
  private AbsListView getActiveView() {
    return (Prefs.getFileViewLayout(getActivity()) == FileAdapter.FILE_VIEW_LIST) ? listView : gridView;
  }

  private boolean isCloudFragment() {
    Bundle args = getArguments();
    return (args != null) && (args.getInt(ARG_FRAGMENT_ID, FRAGMENT_ID_NONE) == FRAGMENT_ID_CLOUD);
  }

  private boolean isDeviceFragment() {
    Bundle args = getArguments();
    return (args != null) && (args.getInt(ARG_FRAGMENT_ID, FRAGMENT_ID_NONE) == FRAGMENT_ID_DEVICE);
  }

  private boolean isRecentFragment() {
    boolean result = false;
    Bundle args = getArguments();
    if (args != null)
      result = (args.getInt(ARG_FRAGMENT_ID, FRAGMENT_ID_NONE) == FRAGMENT_ID_RECENT);

    return result;
  }

  /**
   * Dialogs get no selection mode. Embedded fragments use multi-choice mode from API 11; older
   * versions use the per-item context menu.
   */
  private void initFileView(AbsListView fileView, View rootView) {
    fileView.setOnItemClickListener(this);
    fileView.setOnScrollListener(this);
    if (TAG_SELECT_FOLDER_DIALOG.equals(getTag()) || TAG_OPEN_FILE_DIALOG.equals(getTag())) {
      if (Utils.isNook())
        rootView.setBackgroundColor(Color.BLACK);
    }
    else if (Build.VERSION.SDK_INT >= 11) {
      // The multi-choice listener is attached only when the fragment is not showing as a popup
      // window.
      if (getDialog() == null) { // not a popup window
        fileView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        fileView.setMultiChoiceModeListener(new MyMultiChoiceModeListener());
      }
    }
    else
      registerForContextMenu(fileView);
  }

  /**
   * Returns the first checked item in list order, or null when none is checked.
   */
  private FileItem getCheckedItem() {
    FileItem result = null;
    AbsListView activeView = getActiveView();
    int count = activeView.getCount();
    for (int i = 0; i < count; i += 1) {
      if (activeView.isItemChecked(i)) {
        result = (FileItem) activeView.getItemAtPosition(i);
        break;
      }
    }

    return result;
  }

  private FileItem[] getCheckedItems() {
    AbsListView activeView = getActiveView();
    int checkedCount = activeView.getCheckedItemCount();
    int totalCount = activeView.getCount();
    FileItem[] items = new FileItem[checkedCount];
    for (int i = 0, j = 0; (i < totalCount) && (j < checkedCount); i += 1) {
      if (activeView.isItemChecked(i))
        items[j++] = (FileItem) activeView.getItemAtPosition(i);
    }

    return items;
  }

  /**
   * A null account gives items whose path, compared without case, is not under the cloud cache
   * folder. An account gives the items that account.contains accepts.
   */
  private FileItem[] getFilteredItems(FileItem fileItems[], Account account) {
    ArrayList<FileItem> itemList = new ArrayList<FileItem>();
    if (account == null) {
      String cloudDir = Device.getCachePath(getActivity(), Device.CACHE_DIR_CLOUD).toLowerCase();
      for(int i = 0; i < fileItems.length; i += 1) {
        FileItem fileItem = fileItems[i];
        if (!fileItem.getPath().toLowerCase().startsWith(cloudDir))
          itemList.add(fileItem);
      }
    }
    else {
      for(int i = 0; i < fileItems.length; i += 1) {
        FileItem fileItem = fileItems[i];
        if (account.contains(fileItem.getPath()))
          itemList.add(fileItem);
      }
    }
    return itemList.toArray(new FileItem[itemList.size()]);
  }

  /**
   * Starts loading the thumbnail at or after pos (see calcNextThumbnailPos). It marks that row as
   * in progress in the adapter and records it in curPos, which becomes INVALID_POS when nothing is
   * found.
   */
  private int nextThumbnail(int pos) {
    synchronized (fileAdapter) {
      int nextPos = INVALID_POS;
      if (thumbnailManager != null) {
        nextPos = calcNextThumbnailPos(pos);
        if (nextPos != INVALID_POS) {
          AbsListView activeView = getActiveView();
          FileItem fileItem = fileAdapter.getItem(nextPos);
          fileAdapter.setProgressPos(nextPos);
          thumbnailManager.loadThumbnail(fileItem, nextPos, activeView, this);
        }
        curPos = nextPos;
      }
      return nextPos;
    }
  }

  /**
   * Persists the directory so the next onCreate opens it. Dialog fragments and the recent list
   * never write it.
   */
  public void saveCurDir() {
    if ((curDir != null) && !TAG_SELECT_FOLDER_DIALOG.equals(getTag())
        && !TAG_OPEN_FILE_DIALOG.equals(getTag())) {
      if (isDeviceFragment())
        Prefs.setCurrentDeviceDirectory(getActivity(), curDir);
      else if (isCloudFragment())
        Prefs.setCurrentCloudDirectory(getActivity(), curDir);
    }
  }

  /**
   * With atTop true the position is stored as (0, 0); otherwise the first visible row and its
   * pixel offset are stored. The recent list keeps no positions.
   */
  private void saveDirPosOffset(boolean atTop) { // remember scroll position in each directory
    if (!isRecentFragment()) {
      if (atTop)
        dirPosOffsets.put(curDir, new DirPosOffset(0, 0));
      else {
        AbsListView activeView = getActiveView();
        int pos = activeView.getFirstVisiblePosition();
        View itemView = activeView.getChildAt(0);
        int offset = (itemView != null) ? itemView.getTop() : 0;
        dirPosOffsets.put(curDir, new DirPosOffset(pos, offset));
      }
    }
  }

  /**
   * Checks every row except a leading ".." row.
   */
  private void selectAll() {
    AbsListView activeView = getActiveView();
    int count = activeView.getCount();
    for (int i = 0; i < count; i += 1) {
      if (i == 0) {
        FileItem fileItem = (FileItem) activeView.getItemAtPosition(0);
        if (fileItem.isUp()) // cannot select ".."
          continue;
      }
      activeView.setItemChecked(i, true);
    }
  }

  /**
   * Recomputes the action-mode menu and the count on the custom button from the rows now checked.
   * An account counts toward accountCount, and a directory sets documentChecked.
   */
  private void updateActionMode() {
    if (actionMode != null) {
      AbsListView activeView = getActiveView();
      int checkedCount = activeView.getCheckedItemCount();
      int accountCount = 0;
      boolean documentChecked = false;
      int count = activeView.getCount();
      for (int i = 0; i < count; i += 1) {
        if (activeView.isItemChecked(i)) {
          FileItem fileItem = (FileItem) activeView.getItemAtPosition(i);
          if (fileItem.isAccount())
            accountCount += 1;
          else if (fileItem.isDirectory())
            documentChecked = true;
        }
      }
      updateMenu(actionMode.getMenu(), accountCount, checkedCount, documentChecked);
      String title = Utils.replace(getActivity(), R.string.cer_misc_num_selected,
                                   "%1", Integer.toString(checkedCount));
      Button btn = (Button) actionMode.getCustomView();
      btn.setText(title);
      actionMode.invalidate(); // update actionbar menu
    }
  }

  /**
   * With two rows checked and one of them a directory, delete stays visible while details, rename
   * and share are hidden; clear-recent also needs the recent list.
   */
  private void updateMenu(Menu menu, int accountCount, int checkedCount,
                          boolean documentChecked) {
    menu.findItem(R.id.cer_menu_clear_recent)
        .setVisible(isRecentFragment() && (checkedCount > 0));
    menu.findItem(R.id.cer_menu_delete).setVisible(checkedCount > 0);
    menu.findItem(R.id.cer_menu_details).setVisible(checkedCount == 1);
    menu.findItem(R.id.cer_menu_rename).setVisible((checkedCount == 1) && (accountCount == 0));
    menu.findItem(R.id.cer_menu_share).setVisible((checkedCount > 0) && !documentChecked && !isCloudFragment());
  }

  /**
   * A null status shows the kind's default label. Nothing changes while SyncService reports an
   * upload, so the progress text from SyncServiceReceiver stays.
   */
  private void updateStatusBar(String status) {
    if ((statusLabel != null) && !SyncService.isUploading()) {
      if (status == null) {
        if (isRecentFragment())
          statusLabel.setText(R.string.cer_misc_recent_documents);
        else if (isDeviceFragment())
          statusLabel.setText(curDir);
        else if (isCloudFragment()) {
          // Inside an account the label is the account name, the user in brackets when known, and
          // the remote path unless it is "/", for example "Work (user1)/docs".
          if (canNavigateUp()) {
            Account account = accountManager.find(curDir);
            String label = account.getAccountName();
            String userName = account.getUserName();
            if (userName != null)
              label += " (" + userName + ")";
            String path = account.getRemotePath(curDir);
            if (!path.equalsIgnoreCase("/"))
              label += path;
            statusLabel.setText(label);
          }
          else
            statusLabel.setText(R.string.cer_misc_cloud_accounts);
        }
      }
      else
        statusLabel.setText(status);
    }
  }

  /**
   * Only one of the two views keeps the adapter and the empty view; the other is emptied and
   * hidden. The adapter update holds its lock so a thumbnail search never sees half-changed items.
   */
  public void updateView(FileItem[] fileItems) {
    if (Prefs.getFileViewLayout(getActivity()) == FileAdapter.FILE_VIEW_LIST) {
      gridView.setAdapter(null);
      gridView.setEmptyView(null);
      gridView.setVisibility(View.GONE);
      if (listView.getAdapter() == null)
        listView.setAdapter(fileAdapter);
      listView.setEmptyView(emptyView);
      listView.setVisibility(View.VISIBLE);
      synchronized (fileAdapter) {
        fileAdapter.update(fileItems, FileAdapter.FILE_VIEW_LIST);
      }
    }
    else {
      listView.setAdapter(null);
      listView.setEmptyView(null);
      listView.setVisibility(View.GONE);
      if (gridView.getAdapter() == null)
        gridView.setAdapter(fileAdapter);
      gridView.setEmptyView(emptyView);
      gridView.setVisibility(View.VISIBLE);
      synchronized (fileAdapter) {
        fileAdapter.update(fileItems, FileAdapter.FILE_VIEW_ICONS);
      }
    }

    // "No accounts" is shown only at the cloud root with an empty list; folders with no files show
    // the general text.
    if (isRecentFragment())
      emptyView.setText(R.string.cer_no_recent);
    else if (isCloudFragment() && !canNavigateUp()
             && (fileItems != null) && (fileItems.length == 0))
      emptyView.setText(R.string.cer_no_accounts);
    else
      emptyView.setText(R.string.cer_no_files);

    // Lets the thumbnail manager check the stored thumbnail of each file in the new list.
    if ((thumbnailManager != null) && (fileItems != null)) {
      for (int i = 0; i < fileItems.length; i += 1) {
        FileItem fileItem = fileItems[i];
        if (fileItem.isFile())
          thumbnailManager.verifyThumbnail(fileItem);
      }
    }
  }

  /* begin AdapterView.OnItemClickListener interface implementation */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
                          long id) {
    // During action mode a tap only toggles the row's check, so nothing is opened here.
    if (actionMode == null) {
      FileItem fileItem = (FileItem) parent.getItemAtPosition(position);
      // Entering a folder or account saves the parent's scroll position first, so navigating back
      // up restores it.
      if (fileItem.isUp())
        navigateUp();
      else if (fileItem.isAccount() || fileItem.isDirectory()) {
        saveDirPosOffset(false);
        setCurDir(fileItem.getPath());
        saveCurDir();
      }
      else {
        // A file that belongs to an account is downloaded with open set to true; onFilesDownloaded
        // then opens it.
        Account account = accountManager.find(fileItem.getPath());
        if (account != null) {
          FileItem items[] = new FileItem[1];
          items[0] = fileItem;
          account.download(getActivity(), items, true, this);
        }
        else if (isRecentFragment()) {
          // Missing recent files prompt for removal instead of failing to open.
          if (fileItem.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(fileItem.getFile()),
                                       getActivity(), RenderScreen.class);
            intent.putExtra("fileItem", fileItem.toString());
            startActivity(intent);
          }
          else
            promptRemoveRecent(fileItem);
        }
        else if (isDeviceFragment()) {
          if (fileItem.exists()) {
            // A listener set by the owner takes the click in place of opening the document.
            if (itemClickListener != null)
              itemClickListener.onItemClick(parent, view, position, id);
            else {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(fileItem.getFile()),
                                         getActivity(), RenderScreen.class);
              intent.putExtra("fileItem", fileItem.toString());
              startActivity(intent);
            }
          }
          else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            dlg.setTitle(R.string.cer_app_name);
            dlg.setMessage(R.string.cer_err_open_file);
            dlg.setPositiveButton(R.string.cer_misc_ok, null);
            dlg.show();
          }
        }
      }
    }
  }
  /* end AdapterView.OnItemClickListener interface implementation */

  /* begin AbsListView.OnScrollListener interface implementation */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
    if (visibleItemCount > 0) { // ignore onScroll that is called when data set changes (visibleItemCount=0)
      if ((thumbnailManager != null) && !scrolling && (firstVisiblePos == INVALID_POS)) { // begin thumbnails
        thumbnailManager.cancelAll();
        thumbIncrement = DIR_FORWARD;
        nextThumbnail(firstVisibleItem);
      }
      // Read later by onScrollStateChanged to resume thumbnails from the top of the screen.
      firstVisiblePos = firstVisibleItem;
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (thumbnailManager != null) {
      // When a scroll starts, queued loads are dropped if the loading row is already off screen.
      if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        scrolling = true;
        AbsListView activeView = getActiveView();
        if ((curPos < activeView.getFirstVisiblePosition())
            || (curPos > activeView.getLastVisiblePosition()))
          thumbnailManager.cancelAll();
      }
      else if (scrolling) {
        // When the scroll ends, loading starts again forward from the first visible row.
        scrolling = false;
        thumbIncrement = DIR_FORWARD;
        thumbnailManager.cancelAll();
        nextThumbnail(firstVisiblePos); // resume thumbnails
      }
    }
  }
  /* end AbsListView.OnScrollListener interface implementation */

  /* begin OperationListener interface implementation */
  @Override
  public void onAuthenticationFailed(final Account account,
                                     final Intent authIntent, int status) {
  if (status == R.string.cer_err_authorization_required) { // prompt user for user/pwd
    updateStatusBar(getString(R.string.cer_err_connection_status));
    // The dialog cannot be cancelled, so the authentication flow always ends through OK or Cancel.
    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
    dlg.setTitle(R.string.cer_app_name);
    dlg.setMessage(status);
    dlg.setPositiveButton(R.string.cer_misc_ok,
                          new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        if (!accountManager.startAuthentication(getActivity(), account,
                                                authIntent, FilesFragment.this))
          Utils.showAlertDlg(getActivity(),
                             R.string.cer_err_operation_failed, false);
      }
    });
    dlg.setNegativeButton(R.string.cer_misc_cancel,
                          new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        accountManager.finishAuthentication(null);
      }
    });
    dlg.setCancelable(false);
    dlg.show();
    }
    else {
      // Any other status ends the authentication and shows the status text.
      accountManager.finishAuthentication(null);
      Utils.showAlertDlg(getActivity(), status, false);
    }
  }

  /**
   * Goes back to the cloud root and persists it, so the account list is shown again.
   */
  @Override
  public void onAuthenticationSucceeded(Account account) {
    accountManager.finishAuthentication(account);
    setCurDir(Device.getCachePath(getActivity(), Device.CACHE_DIR_CLOUD));
    saveCurDir();
  }

  /**
   * Only the first downloaded item is opened.
   */
  @Override
  public void onFilesDownloaded(FileItem[] items, boolean openAfterDownload) {
    if (openAfterDownload) {
      Intent intent = new Intent(Intent.ACTION_VIEW,
                                 Uri.fromFile(items[0].getFile()),
                                              getActivity(), RenderScreen.class);
      intent.putExtra("fileItem", items[0].toString());
      startActivity(intent);
    }
  }

  @Override
  public void onFileRename(FileItem item, String newName) {
    // Renaming an account to its current name, or a file to its current path, only ends the action
    // mode.
    if ((item.isAccount()
         && item.getName(getActivity()).equals(newName))
         || item.getPath().equalsIgnoreCase(newName)) { // no change
      if (actionMode != null)
        actionMode.finish();
    }
    else {
      Account account = accountManager.find(item.getPath());
      if (account != null) {
        // The account's own root is renamed locally and the list rebuilt. A file inside an account
        // is renamed through the account, and a device file through Device; both answer through
        // onFileRenamed.
        if (account.getPath().equalsIgnoreCase(item.getPath())) { // rename account
          account.setAccountName(newName);
          accountManager.update(account);
          refresh();
        }
        else
          account.rename(getActivity(), item, newName, this);
      }
      else
        Device.rename(item, newName, this);
    }
  }

  /**
   * Keeps bookmarks and recent entries pointing at the new name, then lets the owner update the
   * view.
   */
  @Override
  public void onFileRenamed(FileItem item, String newName) {
    Bookmarks.rename(getActivity(), item, newName);
    RecentDocuments.rename(getActivity(), item, newName);
    if (viewChangedListener != null)
      viewChangedListener.onItemsChanged();
  }

  /**
   * Drops the deleted items from bookmarks and recent documents, then lets the owner update the
   * view.
   */
  @Override
  public void onFilesDeleted(FileItem[] items) {
    Bookmarks.remove(getActivity(), items);
    RecentDocuments.remove(getActivity(), items);
    if (viewChangedListener != null)
      viewChangedListener.onItemsChanged();
  }

  /**
   * May be called more than once for one request; isFinal marks the last call, which restores the
   * default status.
   */
  @Override
  public void onFilesListed(String dir, FileItem fileItems[], boolean isFinal) {
    // Results for a directory other than the one shown, or that arrive after onPause, are dropped.
    // A null dir is always accepted.
    if (!paused && ((dir == null) || dir.equalsIgnoreCase(curDir))) {
      if (fileItems != null) {
        firstVisiblePos = INVALID_POS;
        updateView(fileItems);
        // A saved position is applied only when not scrolling and only if it is inside the new
        // list; with 5 items a saved position of 5 is skipped.
        if (!scrolling) {
          DirPosOffset dirPosOffset = dirPosOffsets.get(curDir);
          if ((dirPosOffset != null) && (dirPosOffset.pos < fileItems.length)) {
            AbsListView activeView = getActiveView();
            // ListView can restore the pixel offset directly. GridView from API 11 uses a smooth
            // scroll with zero duration, and older versions restore only the row.
            if (activeView instanceof ListView)
              ((ListView)activeView).setSelectionFromTop(dirPosOffset.pos,
                                                         dirPosOffset.offset);
            else if (Build.VERSION.SDK_INT >= 11)
              activeView.smoothScrollToPositionFromTop(dirPosOffset.pos,
                                                       dirPosOffset.offset, 0);
            else
              activeView.setSelection(dirPosOffset.pos);
          }
        }
      }

      if (isFinal)
        updateStatusBar(null);
    }
  }

  /**
   * A connection status only changes the status bar. A recent item that cannot be opened prompts
   * for removal. Any other failure shows an alert and lists the directory again at its saved
   * position.
   */
  @Override
  public void onOperationFailed(FileItem item, int status) {
    if (status == R.string.cer_err_connection_status)
      updateStatusBar(getString(status));
    else if (isRecentFragment() && (item != null) && (status == R.string.cer_err_open_unavailable))
      promptRemoveRecent(item);
    else {
      Utils.showAlertDlg(getActivity(), status, false);
      saveDirPosOffset(false);
      refresh();
    }
  }
  /* end OperationListener interface implementation */

  /* begin ThumbnailManager.ThumbnailListener interface implementation */
  @Override
  public void onThumbnailComplete(FileItem fileItem, int pos, Bitmap thumbnail) {
    // Holds the adapter lock while choosing the next thumbnail, so the chain works on a single set
    // of items.
    synchronized (fileAdapter) {
      if (!paused) {
        AbsListView activeView = null;
        int nextPos = INVALID_POS;
        activeView = getActiveView();
        // The chain goes on unless a scroll is in progress and the finished row has left the
        // screen. In that case it stops, and onScrollStateChanged restarts it when scrolling ends.
        if (!scrolling || ((pos >= activeView.getFirstVisiblePosition())
                           && (pos < activeView.getLastVisiblePosition())))
          nextPos = nextThumbnail(pos + thumbIncrement);
        else
          curPos = INVALID_POS;

        // only refresh if the finished or next thumbnail is in view
        if (((pos >= activeView.getFirstVisiblePosition())
             && (pos <= activeView.getLastVisiblePosition()))
          || ((nextPos >= activeView.getFirstVisiblePosition())
              && (nextPos <= activeView.getLastVisiblePosition()))) {
          // The adapter is redrawn only when the finished row or the next one is on screen, and
          // the progress mark moves to the next row.
          fileAdapter.setProgressPos(nextPos);
          fileAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  /* end ThumbnailManager.ThumbnailListener interface implementation */

  /* MultiChoiceModeListener methods */
  private class MyMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

    /* MultiChoiceModeListener methods */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // Each action works on the rows checked at the time of the click. Rename and details use the
      // first checked row.
      switch (item.getItemId()) {
      case R.id.cer_menu_clear_recent:
        RecentDocuments.remove(getActivity(), getCheckedItems());
        refresh();
        break;
      case R.id.cer_menu_rename:
        RenameDialog renameDlg = new RenameDialog(getActivity(),
                                                  FilesFragment.this,
                                                  getCheckedItem());
        renameDlg.show();
        break;
      case R.id.cer_menu_delete:
        delete(getCheckedItems());
        break;
      case R.id.cer_menu_share:
        Intent intent = createShareIntent();
        getActivity().startActivity(Intent.createChooser(intent,null));
        break;
      case R.id.cer_menu_details:
        FileItem fileItem = getCheckedItem();
        if (fileItem.isAccount()) {
          Account account = accountManager.find(fileItem.getPath());
          Utils.showAccountDetailsDlg(getActivity(), account);
        }
        else
          Utils.showFileDetailsDlg(getActivity(), fileItem);
        break;
      default:
        break;
      }
      return true;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
      // The mode is stored so updateActionMode, refresh and onItemClick can tell selection is
      // active.
      actionMode = mode;
      getActivity().getMenuInflater().inflate(R.menu.cer_file_actions, menu);

      // customize action item to have an overlaid button that shows "select all" popup menu.
      Spinner dummySpinner = new Spinner(getActivity());
      Button btn = new Button(getActivity());
      btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT));
      // The button borrows a Spinner background so it looks like a drop-down. Its popup checks all
      // rows on any item.
      btn.setBackgroundDrawable(dummySpinner.getBackground());
      btn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
          PopupMenu popup = new PopupMenu(getActivity(), v);
          popup.getMenuInflater().inflate(R.menu.cer_select_all, popup.getMenu());
          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              selectAll();
              return true;
            }
          });
          popup.show();
        }
      });
      mode.setCustomView(btn);
      // Called with position -1 to set the first menu and title; that position skips the ".."
      // check.
      onItemCheckedStateChanged(mode, -1, -1, true);
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Clearing the mode lets taps open items again.
      actionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returns false because the menu is updated through updateActionMode rather than here.
      return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {
      // Checking a leading ".." row, by hand or by the framework, is undone at once.
      if (checked && (position == 0)) {
        AbsListView activeView = getActiveView();
        FileItem fileItem = (FileItem) activeView.getItemAtPosition(0);
        if (fileItem.isUp()) // cannot select ".."
          activeView.setItemChecked(0, false);
      }
      updateActionMode();
    }
  }
  /* MultiChoiceModeListener methods */

  private class SyncServiceReceiver extends BroadcastReceiver {
    /**
     * Registered with LocalBroadcastManager only between onResume and onPause.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
       if (intent.getAction().equals(SyncService.ACTION_SYNC_SERVICE)) {
         String type = intent.getStringExtra(SyncService.EXTRA_SYNC_TYPE);
         // Account info changes rebuild the list only when the cloud root is on screen.
         if (type.equals(SyncService.EXTRA_TYPE_ACCOUNT_INFO)) {
           if (isResumed() && isCloudFragment() && !canNavigateUp())
             refresh();
         }
         else if (type.equals(SyncService.EXTRA_TYPE_FILES)) {
           String name = intent.getStringExtra(SyncService.EXTRA_UPLOAD_NAME);
           // A missing progress value counts as 100, which means finished.
           int progress = intent.getIntExtra(SyncService.EXTRA_UPLOAD_PROGRESS, 100);

           // A negative progress shows the indeterminate text. For example, progress 40 for a.pdf
           // fills in both the name and 40.
           if ((name != null) && (progress <= 100)) {
             String status;
             if (progress >= 0) {
               status = Utils.replace(getString(R.string.cer_misc_uploading_progress), "%1", name);
               status = Utils.replace(status, "%2", Integer.toString(progress));
             }
             else
               status = Utils.replace(getString(R.string.cer_misc_uploading_indeterminate), "%1", name);

             if (statusLabel != null)
               statusLabel.setText(status);
           }

           // One second after an upload finishes, the default status label is restored.
           if (progress == 100) {
             final Handler handler = new Handler();
             handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                 updateStatusBar(null);
               }
             }, 1000);
           }
         }
       }
    }
  }
}
