/*
 * Static helpers shared across the reader: display sizing, share intents, text and path parsing,
 * version lookups, window flags and a set of dialogs. The one piece of shared state is
 * msgTextSize, which initMsgTextSize writes and drawMsg reads, so the scaled text size applies
 * only after initialization. Many helpers cast the Context to Activity, so callers must pass an
 * Activity. The dialog helpers inflate a layout, fill its TextViews and build text with replace
 * over resource strings holding %1 and %2 markers. The file details dialog starts a SizeLoader
 * thread, which posts a SizeUpdater that fills the size field once the UI thread runs it.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

// Static application wide utility functions
public class Utils
{
  // Messaging text size
  private static int msgTextSize;

  // Applies device specific scaling to the point size
  public static int calcScaledPixelSize(Context ctx, int size)
  {
    // Metrics come from the activity's default display, so ctx must be an Activity. applyDimension
    // treats size as scaled pixels: 14 with a scaledDensity of 2.0 gives 28.0, rounded to 28.
    DisplayMetrics dm = new DisplayMetrics();
    ((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, dm));
  }

  // Create a sharing intent
  public static Intent createShareIntent(Context ctx, Uri uris[])
  {
    // Copies every URI, in order, into the EXTRA_STREAM list; an empty array still yields an
    // intent, with an empty list.
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    ArrayList<Uri> flist = new ArrayList<Uri>();
    for (Uri uri : uris)
    {
      flist.add(uri);
    }
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, flist);
    // setFlags replaces any earlier flags with the read grant, which lets the receiving app open
    // the content URIs.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setType("application/pdf");
    return intent;
  }

  // Create a sharing intent
  public static Intent createShareIntent(Context ctx, String docTitle, Uri uri)
  {
    // The single-URI form adds a subject: cer_misc_emailing with its %1 marker replaced by
    // docTitle.
    Intent intent = new Intent(Intent.ACTION_SEND);
    String subject = replace(ctx, R.string.cer_misc_emailing, "%1", docTitle);
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setType("application/pdf");
    return intent;
  }

  // Create a sharing intent and spawn an activity to send the doc(s)
  public static Intent createShareIntent(Context ctx, String docTitle, Uri uris[])
  {
    // One URI takes the ACTION_SEND path with a subject. Any other count, including an empty
    // array, takes the multiple-send path, which has no subject.
    if (uris.length == 1)
    {
      Intent intent = new Intent(Intent.ACTION_SEND);
      String subject = replace(ctx, R.string.cer_misc_emailing, "%1", docTitle);
      intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setType("application/pdf");
      // A null chooser title gives the system's default chooser. The returned intent is the inner
      // one, already dispatched, not the chooser.
      ctx.startActivity(Intent.createChooser(intent, null));
      return intent;
    }

    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    ArrayList<Uri> olist = new ArrayList<Uri>();
    for (Uri uri : uris)
    {
      olist.add(uri);
    }
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, olist);
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setType("application/pdf");
    ctx.startActivity(Intent.createChooser(intent, null));
    return intent;
  }

  // Draws the specified message in the canvas reference rectangle
  public static void drawMsg(Canvas canvas, Rect rect, String msg)
  {
    // make the text a bit dim
    Pattern pattern = Pattern.compile("\n");
    // Each newline-separated piece becomes its own centered line; Pattern.split drops trailing
    // empty pieces, so a final newline adds no blank line.
    String[] lines = pattern.split(msg);
    Paint paint = new Paint();
    paint.setColor(0xffcccccc);
    paint.setAntiAlias(true);
    paint.setTextAlign(Align.CENTER);
    // msgTextSize stays 0 until initMsgTextSize runs; until then the Paint's default text size is
    // kept.
    if (msgTextSize > 0)
      paint.setTextSize(msgTextSize);
    float textHeight = paint.getFontSpacing();
    float x = rect.centerX();
    // The first baseline sits half the block height above the centre. For example, 3 lines at 20
    // px spacing in a rect centred at y 300 give baselines at 270, 290 and 310.
    float y = rect.centerY() - lines.length * textHeight / 2;
    for (int i = 0; i < lines.length; i++)
    {
      canvas.drawText(lines[i], x, i * textHeight + y, paint);
    }
  }

  // Make sure the user has accepted the license
  public static void ensureLicenseAccepted(final Context ctx)
  {
    // The dialog appears only while the stored flag is false; once accepted, later calls return at
    // once.
    if (!Prefs.getAcceptedLicense(ctx))
    {
      Builder dlg = new Builder(ctx);
      dlg.setTitle(R.string.cer_app_name);
      String msg = ctx.getResources().getString(R.string.cer_misc_license);
      // Being non-cancelable, the dialog closes only through Accept or Decline, and the back key
      // does not skip it.
      dlg.setCancelable(false);
      dlg.setMessage(msg);
      dlg.setPositiveButton(R.string.cer_misc_accept, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          Prefs.setAcceptedLicense(ctx, true);
        }
      });
      // Decline finishes the activity, so ctx must be an Activity. The flag stays false, so the
      // prompt returns on the next call.
      dlg.setNegativeButton(R.string.cer_misc_decline, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          ((Activity)ctx).finish();
        }
      });
      dlg.show();
    }
  }

  // Split the path name into its relative path, file name
  // and file extension components
  public static String[] explodePathName(String pathName)
  {
    // Returns {directory, base name, extension} with no null entries. For example, /a/b/doc.pdf
    // gives /a/b, doc and pdf, and a name with no slash gives an empty directory.
    String fields[] = new String[3];
    int lastSlash = pathName.lastIndexOf(File.separatorChar);
    if (lastSlash != -1)
    {
      fields[0] = pathName.substring(0, lastSlash);
    }
    else
    {
      fields[0] = "";
    }
    int lastDot = pathName.lastIndexOf('.');
    // The dot must lie past lastSlash + 1. So /a/.hidden keeps .hidden as the name with an empty
    // extension, and a dot that appears only in a directory, as in /a.b/c, is ignored.
    if (lastDot > lastSlash + 1)
    {
      fields[1] = pathName.substring(lastSlash + 1, lastDot);
      fields[2] = pathName.substring(lastDot + 1);
    }
    else
    {
      fields[1] = pathName.substring(lastSlash + 1);
      fields[2] = "";
    }
    return fields;
  }

  // Map the application version to a number
  public static int getAppVersionCode(Context ctx)
  {
    // Falls back to 1 when the package manager cannot find this app's own package.
    int version = 1;
    try
    {
      PackageManager manager = ctx.getPackageManager();
      PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
      version = info.versionCode;
    }
    catch (NameNotFoundException e)
    {
    }
    return version;
  }

  // Produce the application version
  public static String getAppVersionName(Context ctx)
  {
    // Falls back to "?" when the package lookup throws NameNotFoundException.
    String version = "?";
    try
    {
      PackageManager manager = ctx.getPackageManager();
      PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
      version = info.versionName;
    }
    catch (NameNotFoundException e)
    {
    }
    return version;
  }

  // Determine the application's title bar size
  public static int getBarSize(Activity activity)
  {
    // On API 11 and later, the theme's actionBarSize attribute is resolved and converted with the
    // display metrics; earlier platforms read the cer_bar_size dimension resource.
    int size;
    // Compute the true bar size based on the platform API level
    if (Build.VERSION.SDK_INT >= 11)
    {
      // Honeycomb introduced this method
      TypedValue tv = new TypedValue();
      // With resolveRefs true, a referenced dimension is followed to its final value in tv.data,
      // which complexToDimensionPixelSize then turns into pixels.
      activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      size = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
    }
    else
    {
      size = activity.getResources().getDimensionPixelSize(R.dimen.cer_bar_size);
    }
    return size;
  }

  // Function to format the byte size value into human readable
  // format e.g. 1024 -> 1 KB or 1048576 -> 1 MB
  public static String getHumanReadableSize(long bytes, boolean precise)
  {
    String value;
    // Values under 1024, including zero and negatives, are shown as plain bytes with no prefix.
    if (bytes < 1024)
    {
      value = bytes + " bytes";
    }
    else
    {
      // exp is the largest power of 1024 not above bytes, found through logarithms. For example,
      // 1536 gives a ratio of about 1.06, so exp is 1, prefix K, and the text is 1.5 KB when
      // precise or 2 KB otherwise.
      int exp = (int)(Math.log(bytes) / Math.log(1024));
      // exp - 1 indexes KMGTPE, so exp 1 maps to K. Long.MAX_VALUE is below 1024^7, so exp stays
      // at 6 or less. String.format uses the default locale, so the decimal separator follows the
      // device.
      char pre = ("KMGTPE").charAt(exp - 1);
      if (precise)
        value = String.format("%.1f %cB", bytes / Math.pow(1024, exp), pre);
      else
        value = String.format("%.0f %cB", bytes / Math.pow(1024, exp), pre);
    }
    return value;
  }

  // Determine the thumb size based on display density
  public static int getThumbSize(Activity activity)
  {
    TypedValue tv = new TypedValue();
    // Reads cer_file_item_size as a raw TypedValue; it must be a dimension for
    // complexToDimensionPixelSize to turn it into pixels for the current display.
    activity.getResources().getValue(R.dimen.cer_file_item_size, tv, true);
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int adjust = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
    return adjust;
  }

  // Update the visibility of the Status Bar based on the current preferences
  public static void handleStatusBarVisibility(Activity activity)
  {
    // A Nook brand device always keeps the status bar. The mask covers both fullscreen flags, so
    // each branch sets one flag and clears the other, and the two never conflict.
    if (isNook() || Prefs.getShowStatusBar(activity))
    {
      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    else
    {
      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  // Check whether the string contains any character outside the ASCII range
  public static boolean hasNonASCIIChars(String s)
  {
    int len = s.length();
    for (int i = 0; i < len; i++)
    {
      // Each UTF-16 char is compared with 0x7F. An empty string returns false, and a surrogate
      // pair counts as non-ASCII because both halves exceed 0x7F.
      if (s.charAt(i) > '\u007f')
        return true;
    }
    return false;
  }

  // Initialize the messaging text size for the current display
  public static void initMsgTextSize(Context context)
  {
    // Stores 14 sp, converted to pixels, in the shared field that drawMsg reads. The conversion
    // goes through calcScaledPixelSize, so context must be an Activity.
    msgTextSize = calcScaledPixelSize(context, 14);
  }

  // Check to see if the market is available
  public static boolean isMarketAvailable(Context ctx)
  {
    // Probes with a placeholder details URI to list every activity that handles market links. The
    // result is true only if one of them belongs to a package starting with com.android.vending.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy"));
    List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);
    if (list != null && list.size() > 0)
    {
      for (int i = 0; i < list.size(); ++i)
      {
        if (list.get(i).activityInfo.packageName.startsWith("com.android.vending"))
          return true;
      }
    }
    return false;
  }

  // Check for the multitouch capability
  public static boolean isMultitouchSupported(Context ctx)
  {
    // FEATURE_TOUCHSCREEN_MULTITOUCH exists from API 7, so below that level multitouch is assumed
    // to be present.
    return (Build.VERSION.SDK_INT >= 7) ?
        ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) : true;
  }

  // Determine whether or not the user is using a nook
  public static boolean isNook()
  {
    // Build.BRAND is lowercased with the default locale before its prefix is tested.
    return Build.BRAND.toLowerCase().startsWith("nook");
  }

  // Perform any application initialization the requires a reference
  // to the context
  public static void performStartupChecks(Context ctx)
  {
    // Determine if the user has accepted the license
    ensureLicenseAccepted(ctx);
  }

  // Replace a resource string with the specified value
  public static String replace(Context ctx, int resID, String pattern, String replace)
  {
    // Loads the resource text, then delegates to the string overload, which replaces every
    // occurrence of the pattern.
    String src = ctx.getResources().getString(resID);
    return replace(src, pattern, replace);
  }

  // Replace a substring of a string with another
  public static String replace(String source, String pattern, String replace)
  {
    // A null source gives an empty string rather than null.
    if (source != null)
    {
      // Precondition: pattern must be non-empty. With length 0, start never advances past the
      // match, and the loop never ends.
      int len = pattern.length();
      StringBuffer sb = new StringBuffer();
      int found = -1;
      int start = 0;
      // Matches are scanned left to right without overlap. For example, replacing %1 in "a %1 b
      // %1" with x gives "a x b x". Inserted text is never rescanned, so it may itself contain the
      // pattern.
      while ((found = source.indexOf(pattern, start)) != -1)
      {
        sb.append(source.substring(start, found));
        sb.append(replace);
        start = found + len;
      }
      sb.append(source.substring(start));
      return sb.toString();
    }
    return "";
  }

  // Display the account's details
  public static void showAccountDetailsDlg(final Context ctx, Account account)
  {
    // The dialog is created first and then configured directly, so setView, setTitle and setButton
    // act on the AlertDialog itself, not on the builder.
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    final AlertDialog dlg = builder.create();
    LayoutInflater factory = LayoutInflater.from(ctx);
    final View view = factory.inflate(R.layout.cer_account_details, null);

    TableLayout tl = (TableLayout)view.findViewById(R.id.cer_prop_table);
    tl.setColumnShrinkable(1, true);
    TextView tv = (TextView)view.findViewById(R.id.cer_details_name);
    // A null name or user name leaves the layout's own text in that row.
    if (account.accountName != null)
    {
      tv.setText(account.accountName);
    }

    tv = (TextView)view.findViewById(R.id.cer_details_user);
    if (account.userName != null)
    {
      tv.setText(account.userName);
    }

    // Display the account's available storage
    tv = (TextView)view.findViewById(R.id.cer_details_storage);
    // A -1 in either quota field marks it unknown. Only when both are known are used and total
    // filled into the %1 and %2 markers of cer_misc_storage, each with one decimal place.
    if (account.quotaUsed != -1 && account.quotaTotal != -1)
    {
      String storage = Utils.getHumanReadableSize(account.quotaUsed, true);
      String resp = Utils.replace(ctx, R.string.cer_misc_storage, "%1", storage);
      storage = Utils.getHumanReadableSize(account.quotaTotal, true);
      resp = Utils.replace(resp, "%2", storage);
      tv.setText(resp);
    }
    else
    {
      tv.setText(R.string.cer_misc_unknown);
    }

    dlg.setTitle(R.string.cer_menu_details);
    dlg.setIcon(android.R.drawable.ic_menu_info_details);
    dlg.setView(view);
    // The Close listener is empty; AlertDialog closes itself after any button click.
    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.cer_misc_close),
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
          }
        });
    dlg.show();
  }

  // Show the About info text
  public static void showAboutDlg(Context ctx)
  {
    String msg = ctx.getResources().getString(R.string.cer_misc_about_info);
    // %1 becomes the version name and %2 the current year from the device calendar; the result is
    // then parsed as HTML.
    msg = Utils.replace(msg, "%1", Utils.getAppVersionName(ctx));
    msg = Utils.replace(msg, "%2", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));

    Builder builder = new AlertDialog.Builder(ctx);
    LayoutInflater factory = LayoutInflater.from(ctx);
    View view = factory.inflate(R.layout.cer_about, null);
    TextView tv = (TextView)view.findViewById(R.id.cer_about_view);
    tv.setText(Html.fromHtml(msg));
    // LinkMovementMethod makes the links in the HTML text clickable.
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    builder.setView(view);
    builder.setPositiveButton(R.string.cer_misc_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int arg1)
      {
        dialog.cancel();
      }
    });
    // builder.show returns the created dialog, so setCanceledOnTouchOutside has to be applied to
    // that returned AlertDialog.
    AlertDialog alert = builder.show();
    alert.setCanceledOnTouchOutside(true);
  }

  // Shows an alert with the message resource, optionally finishing
  // the activity when dismissed
  public static void showAlertDlg(final Context ctx, int msgID, boolean finishActivity)
  {
    // Resolves the resource ID to text, then shows it through the string overload.
    String msg = ctx.getResources().getString(msgID);
    showAlertDlg(ctx, msg, finishActivity);
  }

  // Shows an alert with the message, optionally finishing
  // the activity when dismissed
  public static void showAlertDlg(final Context ctx, String msg, boolean finishActivity)
  {
    Builder dlg = new Builder(ctx);
    dlg.setTitle(R.string.cer_app_name);
    dlg.setMessage(msg);
    dlg.setPositiveButton(R.string.cer_misc_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // OK calls cancel, not dismiss, so the cancel listener below runs for the OK button as
        // well as for the back key.
        dialog.cancel();
      }
    });
    if (finishActivity)
    {
      // When finishActivity is true, ctx must be an Activity, because it is cast in order to
      // finish it.
      dlg.setOnCancelListener(new OnCancelListener()
      {
        // Exit the app if cancelled
        public void onCancel(DialogInterface arg0)
        {
          ((Activity)ctx).finish();
        }
      });
    }
    dlg.show();
  }

  // Pops up the file details
  public static void showFileDetailsDlg(final Context ctx, final FileItem fileItem)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    final AlertDialog dlg = builder.create();

    LayoutInflater factory = LayoutInflater.from(ctx);
    final View view = factory.inflate(R.layout.cer_file_details, null);

    TableLayout tl = (TableLayout)view.findViewById(R.id.cer_prop_table);
    tl.setColumnShrinkable(1, true);

    TextView tv = (TextView)view.findViewById(R.id.cer_details_name);
    tv.setText(fileItem.getName(ctx));

    // Display the location
    tv = (TextView)view.findViewById(R.id.cer_details_location);
    // find maps the local path to an account; null means a local file, whose parent directory is
    // shown instead.
    Account account = AccountManager.getInstance(ctx).find(fileItem.getPath());
    if (account != null)
    {
      String loc = account.getAccountName();
      if (account.getUserName() != null)
      {
        loc += " (" + account.getUserName() + ")";
      }
      // The remote parent is appended directly, so account Work, user u and parent /docs give
      // "Work (u)/docs". A parent of "/" is left off, so files at an account's root show only the
      // name and user.
      String parPath = account.getRemotePath(fileItem.getParent());
      if (!parPath.equalsIgnoreCase("/"))
      {
        loc += parPath;
      }
      tv.setText(loc);
    }
    else
    {
      tv.setText(fileItem.getParent());
    }

    // Start a separate thread to query the file size
    new Thread(new SizeLoader(ctx, view, fileItem, account)).start();

    // Display the file's last modification time
    tv = (TextView)view.findViewById(R.id.cer_details_modified);
    tv.setText(fileItem.getDate());

    dlg.setTitle(R.string.cer_menu_details);
    dlg.setIcon(android.R.drawable.ic_menu_info_details);
    dlg.setView(view);
    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.cer_misc_close),
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
          }
        });
    dlg.show();
  }

  // Perform a ColorDict lookup
  public static void showLookup(final Activity activity, String query)
  {
    // Bring up ColorDict with the specified query
    Intent intent = new Intent("colordict.intent.action.SEARCH");
    intent.putExtra("EXTRA_QUERY", query);
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    // Portrait or square displays get a bottom-anchored popup at full width and half height.
    // Landscape gets a right-anchored popup at half width and full height: for example, 1280x800
    // gives width 640 and height 800.
    if (dm.widthPixels <= dm.heightPixels)
    {
      intent.putExtra("EXTRA_GRAVITY", Gravity.BOTTOM);
      intent.putExtra("EXTRA_WIDTH", dm.widthPixels);
      intent.putExtra("EXTRA_HEIGHT", dm.heightPixels / 2);
    }
    else
    {
      intent.putExtra("EXTRA_GRAVITY", Gravity.RIGHT);
      intent.putExtra("EXTRA_WIDTH", dm.widthPixels / 2);
      intent.putExtra("EXTRA_HEIGHT", dm.heightPixels);
    }
    // Start the activity only if a handler is available
    List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    // The handler check comes first, so startActivity is called only when some installed activity
    // accepts this action; otherwise the user gets an install prompt or a notice.
    if (list != null && list.size() > 0)
    {
      activity.startActivity(intent);
    }
    else
    {
      Builder dlg = new Builder(activity);
      dlg.setTitle(R.string.cer_app_name);
      // When a market handler exists, the user is offered the dictionary's store page; otherwise
      // only an OK notice is shown.
      if (isMarketAvailable(activity))
      {
        dlg.setMessage(R.string.cer_misc_colordict_prompt_install);
        dlg.setPositiveButton(R.string.cer_misc_yes, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=com.socialnmobile.colordict"));
            // NO_HISTORY keeps the store page off the back stack, and CLEAR_WHEN_TASK_RESET drops
            // it when the task is reset.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(intent);
          }
        });
        // A null listener means No simply closes the dialog.
        dlg.setNegativeButton(R.string.cer_misc_no, null);
      }
      else
      {
        dlg.setMessage(R.string.cer_misc_colordict_not_installed);
        dlg.setNegativeButton(R.string.cer_misc_ok, null);
      }
      dlg.show();
    }
  }

  // Pops up all of the pdf properties of the currently loaded doc
  public static void showPropertiesDlg(final Context ctx, RenderState rs)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    final AlertDialog dlg = builder.create();

    LayoutInflater factory = LayoutInflater.from(ctx);
    final View view = factory.inflate(R.layout.cer_properties, null);
    TableLayout tl = (TableLayout)view.findViewById(R.id.cer_prop_table);
    tl.setColumnShrinkable(1, true);
    // The file path comes from rs.fileItem and the metadata from rs.pdfRender, so both must be set
    // for the loaded document.
    File f = new File(rs.fileItem.getPath());
    TextView tv_value = (TextView)view.findViewById(R.id.cer_prop_file);
    String s_value = f.getName();
    if (s_value != null)
    {
      tv_value.setText(s_value);
    }
    // Display the location information
    tv_value = (TextView)view.findViewById(R.id.cer_prop_location);
    Account account = AccountManager.getInstance(ctx).find(rs.fileItem.getPath());
    if (account != null)
    {
      // A remote path of "/" shows only the account name. Any other path is appended directly:
      // account Work with /docs gives Work/docs.
      String remotePath = account.getRemotePath(f.getParent());
      if (remotePath.equalsIgnoreCase("/"))
      {
        s_value = account.getAccountName();
      }
      else
      {
        s_value = account.getAccountName() + remotePath;
      }
    }
    else
    {
      // getParent returns null for a path with no parent, and the null check below then leaves the
      // layout's text in place.
      s_value = f.getParent();
    }
    if (s_value != null)
    {
      tv_value.setText(s_value);
    }
    tv_value = (TextView)view.findViewById(R.id.cer_prop_title);
    // Each metadata field is set only when the renderer returns non-null, so missing values keep
    // the layout's default text.
    s_value = rs.pdfRender.getTitle();
    if (s_value != null)
    {
      tv_value.setText(s_value);
    }
    tv_value = (TextView)view.findViewById(R.id.cer_prop_author);
    s_value = rs.pdfRender.getAuthor();
    if (s_value != null)
    {
      tv_value.setText(s_value);
    }
    tv_value = (TextView)view.findViewById(R.id.cer_prop_subject);
    s_value = rs.pdfRender.getSubject();
    if (s_value != null)
    {
      tv_value.setText(s_value);
    }
    tv_value = (TextView)view.findViewById(R.id.cer_prop_keywords);
    s_value = rs.pdfRender.getKeywords();
    if (s_value != null)
    {
      tv_value.setText(s_value);
    }
    tv_value = (TextView)view.findViewById(R.id.cer_prop_modified);
    GregorianCalendar modDate = rs.pdfRender.getModDate();
    if (modDate != null)
    {
      // Formatted with a short date and a medium time, in the default locale and time zone.
      Date date = new Date(modDate.getTimeInMillis());
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
      s_value = df.format(date);
      tv_value.setText(s_value);
    }

    dlg.setTitle(R.string.cer_menu_properties);
    dlg.setIcon(android.R.drawable.ic_dialog_info);
    dlg.setView(view);
    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.cer_misc_close),
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
          }
        });
    dlg.show();
  }

  // Notifies the case of an attempt to use the 'go to page'
  // toolbar button while a page is being loaded
  public static void showWaitPageLoad(Context ctx)
  {
    Toast toast = Toast.makeText(ctx, R.string.cer_wait_page_load, Toast.LENGTH_SHORT);
    // A short toast centered on screen with no offset.
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  // Prepend a tel, mailto or http scheme to the URI if necessary
  public static String verifyURIScheme(String uri)
  {
    String uriLC = uri.toLowerCase();
    if (!uriLC.startsWith("http:")
        && !uriLC.startsWith("https:")
        && !uriLC.startsWith("mailto:")
        && !uriLC.startsWith("tel:"))
    {
      String newURI = null;
      // newURI is set only when there is no colon, so text with any other scheme, such as ftp:x,
      // comes back as null.
      if (uri.indexOf(':') == -1)
      {
        // Determine if an email address or a site reference
        if (uri.indexOf('@') == -1)
        {
          // Determine if phone number or a site reference
          boolean isPhoneNum = true;
          int len = uri.length();
          for (int i = 0; i < len; i++)
          {
            char c = uri.charAt(i);
            if (!Character.isDigit(c) && c != ' ' && c != '-' && c != '.' && c != '(' && c != ')')
            {
              isPhoneNum = false;
              break;
            }
          }
          if (isPhoneNum)
            newURI = "tel:" + uri;
          else
            newURI = "http://" + uri;
        }
        else
        {
          // Any @ in text that has no colon marks it as an email address.
          newURI = "mailto:" + uri;
        }
      }
      uri = newURI;
    }
    return uri;
  }

  // Set the runtime screen brightness
  public static void setBrightness(Activity activity, int brightness)
  {
    Window w = activity.getWindow();
    WindowManager.LayoutParams lp = w.getAttributes();
    // Maps 0..255 onto the window's 0.0..1.0 brightness range, so 128 gives about 0.50. The value
    // is not clamped; a negative result means the window uses the user's preferred brightness.
    lp.screenBrightness = ((float)(brightness)) / 255;
    // The changed params take effect only once they are written back with setAttributes.
    w.setAttributes(lp);
  }

  // Set the 'Keep Screen On' state
  public static void setKeepScreenOn(Activity activity, boolean keepScreenOn)
  {
    // FLAG_KEEP_SCREEN_ON holds only while this window is visible, and clearing it returns to the
    // normal screen timeout.
    if (keepScreenOn)
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  // Pop up a form for the user to enter their registration information
  public static void showRegisterDlg(final Context ctx)
  {
    Builder dlg = new Builder(ctx);
    LayoutInflater factory = LayoutInflater.from(ctx);
    View view = factory.inflate(R.layout.cer_register, null);
    final EditText firstName = (EditText)view.findViewById(R.id.cer_first_name_edit);
    final EditText lastName = (EditText)view.findViewById(R.id.cer_last_name_edit);
    final EditText email = (EditText)view.findViewById(R.id.cer_email_edit);
    dlg.setView(view);
    dlg.setPositiveButton(R.string.cer_misc_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // Any empty field shows an error alert. The register dialog has already closed after the
        // click, so the user must open it again. The text is not trimmed, so fields holding only
        // spaces pass this check.
        if (firstName.getText().toString().length() == 0 || lastName.getText().toString().length() == 0 || email.getText().toString().length() == 0)
          Utils.showAlertDlg(ctx, R.string.cer_err_complete_all_fields, false);
        else
        {
          // register receives the three values exactly as typed.
          ServiceRequest sr = new ServiceRequest();
          sr.register(ctx, firstName.getText().toString(), lastName.getText().toString(),
              email.getText().toString());
        }
      }
    });
    dlg.setNegativeButton(R.string.cer_misc_cancel, null);
    dlg.show();
    // Focus on the first editor
    firstName.postDelayed(new Runnable()
    {
      public void run()
      {
        // Runs 100 ms after show, while the dialog is on screen; SHOW_IMPLICIT asks for the soft
        // keyboard without forcing it.
        firstName.requestFocus();
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(firstName, InputMethodManager.SHOW_IMPLICIT);
      }
    }, 100);
  }
}
