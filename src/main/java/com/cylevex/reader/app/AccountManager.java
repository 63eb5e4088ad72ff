/*
 * Keeps one shared, synchronized list of cloud storage accounts, stores it in shared preferences
 * under numbered keys, and runs the flow for adding an account. The add dialog lists the services
 * from getFileItems(true). Picking one builds an account with a unique cache path through create
 * and passes it to startAuthentication, which remembers it. resumeAuthentication forwards the
 * activity result to that account, and finishAuthentication puts it into the list and saves.
 * Lookups by path go through find, which asks each account whether it contains the path. Every
 * change to the list is followed by save, which rewrites all the numbered preference entries.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class AccountManager {

    /**
     * Shared manager, created lazily by getInstance on its first call.
     */
    private static AccountManager instance;
    private Vector<Account> accounts;
    /**
     * Application context rather than the caller's, so the long-lived singleton keeps no reference
     * to an activity.
     */
    private Context ctx;
    /**
     * Account whose sign-in has started but not finished. Only startAuthentication sets it, and
     * only when the account accepts the start. finishAuthentication clears it.
     */
    private Account authenticatingAccount;

    protected AccountManager(Context context) {
        ctx = context.getApplicationContext();
        accounts = load();
    }

    /**
     * Only the first call uses its context argument to build the manager; later calls return the
     * same instance and ignore the argument.
     */
    public static AccountManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AccountManager(ctx);

        }
        return instance;
    }

    /**
     * Handles the Box, Dropbox, Google Drive and SkyDrive types. Any other type returns null.
     */
    private Account create(int type) {

        Account result = null;
        String name = null;
        if (type == FileItem.TYPE_BOX) {
            name = ctx.getString(R.string.cer_account_box);
        } else if (type == FileItem.TYPE_DROPBOX) {
            name = ctx.getString(R.string.cer_account_dropbox);
        } else if (type == FileItem.TYPE_GOOGLE_DRIVE) {
            name = ctx.getString(R.string.cer_account_google_drive);
        } else if (type == FileItem.TYPE_MICROSOFT_SKYDRIVE) {
            name = ctx.getString(R.string.cer_account_microsoft_skydrive);
        }

        // name stays null for any other type, so the method returns null without creating
        // anything.
        if (name != null) {
            int count = 1;
            String cloudPath = Device.getCachePath(ctx, Device.CACHE_DIR_CLOUD);
            // Number the path until it is not used by an existing account
            do {
                String pathName = cloudPath + File.separator + name;
                // The first pass tries the bare name. If an existing account already covers
                // "<cloud>/Dropbox", the second pass tries "<cloud>/Dropbox (2)", then "(3)", and
                // so on.
                if (count > 1) {
                    pathName = pathName + " (" + count + ")";
                }
                // find matches with contains, so a path that falls inside an existing account also
                // counts as taken.
                if (find(pathName) == null) {
                    if (type == FileItem.TYPE_BOX) {
                        result = new Box(ctx, pathName);
                    } else if (type == FileItem.TYPE_DROPBOX) {
                        result = new Dropbox(ctx, pathName);
                    } else if (type == FileItem.TYPE_GOOGLE_DRIVE) {
                        result = new GoogleDrive(ctx, pathName);
                    } else if (type == FileItem.TYPE_MICROSOFT_SKYDRIVE) {
                        result = new MicrosoftSkyDrive(ctx, pathName);
                    } else {
                        break;
                    }
                }
                count++;
            } while (result == null);
        }
        return result;
    }

    /**
     * Linear scan under the list lock that returns the first account whose contains(path) is true,
     * or null when none matches.
     */
    public Account find(String path) {
        synchronized (accounts) {
            Iterator<Account> it = accounts.iterator();
            while (it.hasNext()) {
                Account account = it.next();
                if (account.contains(path)) {
                    return account;
                }
            }
        }
        return null;
    }

    public void finishAuthentication(Account account) {
        // Acts only when the given account equals the one recorded by startAuthentication. Any
        // other account is ignored and nothing is saved.
        if ((account != null) && (authenticatingAccount != null) && (account.equals(authenticatingAccount))) {
            synchronized (accounts) {
                boolean found = false;
                for (int i = 0; i < accounts.size(); i++) {
                    Account a = accounts.elementAt(i);
                    // An entry that already covers this path is replaced in place, which keeps its
                    // position. Otherwise the account is appended.
                    if (a.contains(account.getPath())) {
                        accounts.setElementAt(account, i);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    accounts.add(account);
                }

                save();
            }
        }
        // Cleared in every case, even on a mismatch, so resumeAuthentication does nothing until
        // startAuthentication succeeds again.
        authenticatingAccount = null;
    }

    public Vector<Account> getAccounts() {
        synchronized (accounts) {
            // Returns a shallow copy, so callers can iterate without holding the lock while still
            // sharing the same account objects.
            return (Vector<Account>) accounts.clone();
        }
    }

    /**
     * With add false, returns one item per stored account, built from its path and type. With add
     * true, returns the services that can be added, and Google Drive is included only when
     * Utils.isMarketAvailable is true.
     */
    public FileItem[] getFileItems(boolean add) {
        FileItem[] result;
        if (add == false) {
            synchronized (accounts) {
                result = new FileItem[accounts.size()];
                for (int i = 0; i < result.length; i++) {
                    Account account = accounts.get(i);
                    result[i] = new FileItem(account.getPath(), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, account.getType());
                }
            }
        } else {
            boolean marketAvailable = Utils.isMarketAvailable(ctx);

            // The size matches the conditional fill below (3 fixed entries plus Google Drive when
            // available), so no slot is left null before sorting.
            result = new FileItem[marketAvailable ? 4 : 3];
            int i = 0;
            result[i++] = new FileItem(ctx.getString(R.string.cer_account_box), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_BOX);
            result[i++] = new FileItem(ctx.getString(R.string.cer_account_dropbox), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_DROPBOX);
            if (marketAvailable) {
                result[i++] = new FileItem(ctx.getString(R.string.cer_account_google_drive), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_GOOGLE_DRIVE);
            }
            result[i++] = new FileItem(ctx.getString(R.string.cer_account_microsoft_skydrive), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_MICROSOFT_SKYDRIVE);
        }
        // Both lists are sorted by name, ignoring case, with ties broken by the details text.
        Arrays.sort(result, new Comparator<FileItem>() {

            @Override
            public int compare(FileItem f1, FileItem f2) {
                int retVal = f1.getName(ctx).compareToIgnoreCase(f2.getName(ctx));
                if (retVal == 0) {
                    retVal = f1.getDetails(ctx).compareToIgnoreCase(f2.getDetails(ctx));
                }
                return retVal;
            }
        });
        return result;
    }

    private Vector<Account> load() {
        Vector<Account> result = new Vector<Account>();
        synchronized (result) {
            SharedPreferences sp = Prefs.getSharedPreferences(ctx);

            int i = 1;
            String key;

            // Reads keys with suffix 1, 2, 3 and so on, and stops at the first missing index.
            // Entries therefore have to be numbered without gaps, which save keeps true.
            while (sp.contains(key = Prefs.KEY_ACCOUNT_PREFIX + i)) {
                String value = sp.getString(key, "");
                // Stored values are '|'-separated, the first field being the account type
                Pattern pattern = Pattern.compile("[|]");
                String[] values = pattern.split(value);

                // Integer.valueOf throws if the first field is not a number. An unknown type is
                // skipped, but the index still advances, so later entries are still read.
                int type = Integer.valueOf(values[0]);
                if (type == FileItem.TYPE_BOX) {
                    // Each constructor receives the whole split array, with the type still in
                    // values[0].
                    result.add(new Box(ctx, values));
                } else if (type == FileItem.TYPE_DROPBOX) {
                    result.add(new Dropbox(ctx, values));
                } else if (type == FileItem.TYPE_GOOGLE_DRIVE) {
                    result.add(new GoogleDrive(ctx, values));
                } else if (type == FileItem.TYPE_MICROSOFT_SKYDRIVE) {
                    result.add(new MicrosoftSkyDrive(ctx, values));
                }
                i++;
            }
            return result;
        }
    }

    public void remove(String path, OperationListener listener) {
        synchronized (accounts) {
            // Finding and removing happen under the same lock, so the list cannot change in
            // between. find takes the same monitor again, which Java allows.
            Account account = find(path);
            if (account != null) {
                accounts.remove(account);
                account.remove(listener);
                save();
            }
        }
    }

    public void resumeAuthentication(Activity activity, Intent data, OperationListener listener) {
        if (authenticatingAccount != null) {
            // Dropbox always receives the result, even when data is null. Box and Google Drive
            // receive it only when data is present. Any other type gets no call.
            if (authenticatingAccount instanceof Dropbox) {
                authenticatingAccount.resumeAuthentication(activity, data, listener);
            } else if ((authenticatingAccount instanceof Box) || (authenticatingAccount instanceof GoogleDrive)) {
                if (data != null) {
                    authenticatingAccount.resumeAuthentication(activity, data, listener);
                }
            }
        }
    }

    private void save() {
        SharedPreferences sp = Prefs.getSharedPreferences(ctx);
        SharedPreferences.Editor sp_editor = sp.edit();

        int i = 1;
        String key;

        // Removes every key numbered contiguously from 1. Entries left over from a longer list
        // therefore disappear: with three stored and two remaining, keys 1 and 2 are rewritten and
        // key 3 stays removed.
        while (sp.contains(key = Prefs.KEY_ACCOUNT_PREFIX + i)) {
            sp_editor.remove(key);
            i++;
        }

        synchronized (accounts) {
            i = 1;
            Iterator<Account> it = accounts.iterator();
            while (it.hasNext()) {
                // Writes the accounts in list order as prefix+1, prefix+2 and so on, using each
                // account's toString form. load splits that form on '|' and reads the type from
                // its first field.
                key = Prefs.KEY_ACCOUNT_PREFIX + i;
                String value = it.next().toString();
                sp_editor.putString(key, value);
                i++;
            }
        }

        // The removals and puts go through the same editor, so a single commit applies them
        // together.
        sp_editor.commit();
    }

    public void showAddAccountDialog(Activity activity, OperationListener listener) {
        AddAccountDialog dlg = new AddAccountDialog(activity, listener);
        dlg.show();
    }

    /**
     * Does not add the account to the list. It joins only when finishAuthentication is later
     * called with the same account.
     */
    public boolean startAuthentication(Activity activity, Account account, Intent data, OperationListener listener) {
        boolean result = false;
        if (account.startAuthentication(activity, data, listener) == true) {
            authenticatingAccount = account;
            result = true;
        }
        return result;
    }

    public void update(Account account) {
        synchronized (accounts) {
            // Replaces the entry that covers the account's path and saves. Unlike
            // finishAuthentication, it does nothing, and does not save, when no entry matches.
            for (int i = 0; i < accounts.size(); i++) {
                Account a = accounts.elementAt(i);
                if (a.contains(account.getPath())) {
                    accounts.setElementAt(account, i);
                    save();
                    break;
                }
            }
        }
    }

    /**
     * Dialog that lists the addable services. Tapping one closes the dialog, creates an account
     * and starts its sign-in.
     */
    private class AddAccountDialog extends AlertDialog {

        protected AddAccountDialog(final Activity activity, final OperationListener listener) {
            super(activity);

            // Only the cancel button or a pick from the list closes the dialog.
            setCanceledOnTouchOutside(false);

            setTitle(R.string.cer_menu_add_account);
            setIcon(0);

            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            };

            setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cer_misc_cancel),
                    click);

            final ListView listView = new ListView(activity);
            final FileItem[] fileItems = getFileItems(true);
            final FileAdapter adapter = new FileAdapter(activity, null);

            listView.setAdapter(adapter);
            adapter.update(fileItems, FileAdapter.FILE_VIEW_LIST);
            setView(listView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    boolean showDialog = false;
                    // Microsoft SkyDrive is refused on API levels below Gingerbread and when a
                    // SkyDrive account already exists. In either case an alert is shown and this
                    // dialog stays open.
                    if (fileItems[position].getType() == FileItem.TYPE_MICROSOFT_SKYDRIVE) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                            Utils.showAlertDlg(activity, R.string.cer_err_skydrive_incompatible_os, false);
                            showDialog = true;
                        } else {
                            // Iterates the copy from getAccounts, so no lock is needed here.
                            Vector<Account> accounts = getAccounts();
                            Iterator<Account> it = accounts.iterator();
                            while (it.hasNext()) {
                                Account account = it.next();
                                if (account.getType() == FileItem.TYPE_MICROSOFT_SKYDRIVE) {
                                    Utils.showAlertDlg(activity, R.string.cer_err_skydrive_multiple_accounts, false);
                                    showDialog = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (showDialog == false) {
                        dismiss();
                        Account account = AccountManager.this.create(fileItems[position].getType());
                        // create returns null for types it does not handle, and then nothing
                        // further happens.
                        if (account != null) {
                            AccountManager.this.startAuthentication(activity, account, null, listener);
                        }
                    }
                }
            });
        }
    }

}
