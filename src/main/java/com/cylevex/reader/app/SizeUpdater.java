/*
 * Fills the size field of an inflated details view with the file's readable size or a localized
 * unknown text, and runs on the UI thread after SizeLoader posts it there.
 */
package com.cylevex.reader.app;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class SizeUpdater implements Runnable
{
  private final View view;
  private final FileItem fileItem;
  private final Account account;
  private final Context ctx;
  final SizeLoader loader;

  SizeUpdater(SizeLoader loader, View view, FileItem fileItem, Account account, Context ctx)
  {
    this.loader = loader;
    this.view = view;
    this.fileItem = fileItem;
    this.account = account;
    this.ctx = ctx;
  }

  public void run()
  {
    TextView tv = (TextView)view.findViewById(R.id.cer_details_size);
    String size;
    // The unknown text appears only for a directory with an account; plain files, and directories
    // without an account, use getHumanReadableSize.
    if (!fileItem.isDirectory() || account == null)
    {
      size = fileItem.getHumanReadableSize();
    }
    else
    {
      size = ctx.getString(R.string.cer_misc_unknown);
    }
    tv.setText(size);
  }
}
