/*
 * Hands a captured view, file item and account from a worker thread to a SizeUpdater, which it
 * posts to the activity's UI thread.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

class SizeLoader implements Runnable
{
  private final View view;
  private final FileItem fileItem;
  private final Account account;
  private final Context ctx;

  SizeLoader(Context ctx, View view, FileItem fileItem, Account account)
  {
    this.ctx = ctx;
    this.view = view;
    this.fileItem = fileItem;
    this.account = account;
  }
  
  /**
   * The context must be an Activity, or this cast throws ClassCastException on the worker thread.
   */
  public void run()
  {
    ((Activity)ctx).runOnUiThread(new SizeUpdater(this, view, fileItem, account, ctx));
  }
}
