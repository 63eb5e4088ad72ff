/*
 * FileItem describes one entry of a file list: a local file, a directory, a parent "up" entry or a
 * cloud storage account, told apart by the int type. An item is built from a java.io.File, from
 * explicit values, or parsed back from the pipe-separated line that toString writes. In that line,
 * path, id and url are Base64-encoded, so the separator cannot appear inside them. getName and
 * getDetails branch on type, and account entries are looked up in AccountManager by their path.
 */
package com.cylevex.reader.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * This class implements the file abstraction for local files, directories
 * and cloud storage accounts.
 */
public class FileItem
{
	// Constants
	public static final int SIZE_UNKNOWN = -1;
	/**
	 * getDate returns an empty string when lastModified holds this value.
	 */
	public static final int MODIFIED_UNKNOWN = -1;
	/**
	 * isAccount treats types 4 to 7 as cloud accounts, and getName and getDetails branch on that
	 * test.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_DIR = 1;
	public static final int TYPE_FILE = 2;
	public static final int TYPE_UP = 3;
	public static final int TYPE_DROPBOX = 4;
	public static final int TYPE_GOOGLE_DRIVE = 5;
	public static final int TYPE_BOX = 6;
	public static final int TYPE_MICROSOFT_SKYDRIVE = 7;
	
	/**
	 * For account types the path is the key passed to AccountManager.find, not a file system path.
	 */
	private String path;
	private String id;
	private String url;
	/**
	 * These defaults remain when the line constructor stops early because decoding throws
	 * IOException.
	 */
	private long lastModified = MODIFIED_UNKNOWN;
	private long size = SIZE_UNKNOWN;
	private int type;
	
	/**
	 * Create a new FileItem of a file, the data is read from the attributes of
	 * that file.
	 */
	public FileItem(File file)
	{
		path = file.getAbsolutePath();
		lastModified = file.lastModified();
		size = file.length();
		// Directory sizes are recomputed later by getHumanReadableSize, so the length stored here
		// matters only for files.
		type = file.isDirectory() ? TYPE_DIR : TYPE_FILE;
	}

	public FileItem(String path, long lastModified, long size, int type)
	{
		this.path = path;
		this.lastModified = lastModified;
		this.size = size;
		this.type = type;
	}
	
	public FileItem(String path, long lastModified, long size, int type, String id, String url)
	{
		this.path = path;
		this.lastModified = lastModified;
		this.size = size;
		this.type = type;
		this.id = id;
		this.url = url;
	}
	
	/**
	 * Create a FileItem from the line produced by toString().
	 */
	public FileItem(String line) 
	{
		// Fields are: 0 a version number that is not read, 1 path, 2 lastModified, 3 size, 4 type,
		// 5 id, 6 url. Pattern.split drops trailing empty strings, so "7|p|0|-1|2||" yields only
		// five items, and the length checks below cover that case.
		String[] items = Pattern.compile("[|]").split(line);
		try
		{
			path = new String(Base64.decode(items[1], 16));
			lastModified = Long.parseLong(items[2]);
			size = Long.parseLong(items[3]);
			type = Integer.parseInt(items[4]);
			// An empty id field can still be followed by a url, so both the length and the content
			// are checked.
			if (items.length > 5 && items[5].length() > 0) {
				id = new String(Base64.decode(items[5], 16));
			}
			if (items.length > 6 && items[6].length() > 0) {
				url = new String(Base64.decode(items[6], 16));
			}
		}
		catch (IOException ioe)
		{
		}
	}

	/**
	 * Recursively calculate directory size.
	 */
	private long calcDirSize(File dir)
	{
        // Sums regular file lengths through the whole tree, and a directory whose listFiles
        // returns null counts as zero.
        long size = 0L;
        File files[] = dir.listFiles();
        
        if(files != null)
        {
            for(int i = 0; i < files.length; i++){
                File f = files[i];
                if(f.exists())
	                if(f.isDirectory())
	                    size += calcDirSize(f);
	                else
	                    size += f.length();
            }
	        
        }
        return size;
	}
	
	public boolean exists()
	{
		boolean ret = false;
		
		if (path != null) 
		{
			File file = new File(path);
			ret = file.exists();
		}

		return ret;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final FileItem other = (FileItem) obj;
		// Equality uses id, path, type and url, so two entries that differ only in size or
		// modification time are equal.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (type != other.type)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() 
	{
		// Mixes exactly the fields that equals compares, so equal items hash equally.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + type;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}
	
	public String getDate()
	{
		String ret = "";
		if (lastModified != MODIFIED_UNKNOWN) 
		{
			// Uses the default locale, with a short date and a medium time.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			Date date = new Date(lastModified);
			ret = df.format(date);
		}
		return ret;
	}
	
	public String getDetails(Context context)
	{
		String details = "";

		if (isAccount())
		{
			Account account = AccountManager.getInstance(context).find(path);
			if (account != null)
			{
				details = account.getUserName();
				if (details == null || details.length() <= 0)
				{
					details = "";
				}
			}
		}
		else if (isDirectory())
		{
			details = getDate();
		}
		else if (isFile())
		{
			details = getHumanReadableSize();
			// Joins as "size, date" when a size string exists, otherwise only the date.
			if (details.length() > 0) details += ", ";
			details += getDate();
		}
		
		return details;
	}

	public File getFile()
	{
		return new File(path);
	}
	
	public String getHumanReadableSize()
	{
		if (type == TYPE_DIR) {
			// This walks the full directory tree on every call and stores the total, so getSize
			// afterwards returns the computed sum.
			size = calcDirSize(new File(path));
		}
		return Utils.getHumanReadableSize(size, true);
	}
	
	public String getId()
	{
		return id;
	}
	
	public long getLastModified()
	{
		return lastModified;
	}
	
	public String getName(Context context)
	{
		String name = "";
		
		if (isAccount())
		{
			Account account = AccountManager.getInstance(context).find(path);
			if (account != null)
			{
				name = account.getAccountName();
				if (name == null || name.length() <= 0)
					name = "";
			}
			// Falls back to a per-service label when the account is not found or has an empty
			// name.
			if (name.length() <= 0)
			{
				if (type == TYPE_BOX)
					name = context.getString(R.string.cer_account_box);
				else if (type == TYPE_DROPBOX)
					name = context.getString(R.string.cer_account_dropbox);
				else if (type == TYPE_GOOGLE_DRIVE)
					name = context.getString(R.string.cer_account_google_drive);
				else if (type == TYPE_MICROSOFT_SKYDRIVE)
					name = context.getString(R.string.cer_account_microsoft_skydrive);
			}
		}
		else
		{
			// "/books/a.pdf" gives "a.pdf", a path ending in "/" gives "", and a path with no
			// slash is returned whole.
			if (path.lastIndexOf("/") >= 0 )
				name = path.substring(path.lastIndexOf("/") + 1);
			else
				name = path;
		}

		return name;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getParent()
	{
		return getParent(path);
	}	
	
	public static String getParent(String path)
	{
		if (path != null) {
			int position = path.lastIndexOf("/");
			// "/a" gives "/", "/a/b" gives "/a", and "a" or a null path gives null.
			if (position == 0) {
				return "/";
			} else if (position > 0) {
				return path.substring(0, position);
			}
		} 
		return null;
	}

	public File getParentFile()
	{
		return new File(getParent());
	}

	public long getSize()
	{
		return size;
	}

	public int getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isAccount()
	{
		if (type == TYPE_BOX ||
				type == TYPE_DROPBOX ||
				type == TYPE_GOOGLE_DRIVE ||
				type == TYPE_MICROSOFT_SKYDRIVE)
			return true;
		else
			return false;
	}
	
	public boolean isDirectory()
	{
		return type == TYPE_DIR;
	}
	
	public boolean isFile()
	{
		return type == TYPE_FILE;
	}
	
	public boolean isUp()
	{
		return type == TYPE_UP;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			// A leading version number, which the parsing constructor skips.
			buffer.append(7);
			buffer.append("|");
			buffer.append(Base64.encodeBytes(path.getBytes(), 16));
			buffer.append("|");
			buffer.append(lastModified);
			buffer.append("|");
			buffer.append(size);
			buffer.append("|");
			buffer.append(type);
			buffer.append("|");
			// A null id or url writes an empty field, which parses back as null.
			if (id != null)
				buffer.append(Base64.encodeBytes(id.getBytes(), 16));
			buffer.append("|");
			if (url != null)
				buffer.append(Base64.encodeBytes(url.getBytes(), 16));
		}
		catch (IOException ioe)
		{
		}

		return buffer.toString();
	}
}
