/*
 * Renders FileItems either as grid cells or list rows, picking the layout on each call from the
 * value last passed to update. update swaps the items and layout under the adapter's lock and
 * notifies observers, and getView and getItemViewType read the layout under the same lock. Icons
 * come from getBitmap, which prefers a ThumbnailManager thumbnail and falls back to shared bitmaps
 * decoded once. At most one row at a time shows a spinner for a pending thumbnail, tracked in
 * progressPos.
 */
package com.cylevex.reader.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FileAdapter extends BaseAdapter {

	public static final int FILE_VIEW_ICONS = 1;
	public static final int FILE_VIEW_LIST = 2;

	/**
	 * progressPos value meaning no row has claimed the spinner yet.
	 */
	private static final int INITIALIZED = -1;

	private Context context;
	private ThumbnailManager thumbnailManager;
	private FileItem[] fileItems;
	private int layout;
	
	private Bitmap bmFolder;
	private Bitmap bmPDF;
	private Bitmap bmUp;	
	/**
	 * Position of the row allowed to show the spinner, or INITIALIZED until the first pending row
	 * claims it; setProgressPos moves it.
	 */
	private int progressPos;

	// Cloud account icons, loaded on demand
	private Bitmap bmDropbox;
	private Bitmap bmGoogleDrive;
	private Bitmap bmMicrosoftSkyDrive;
	private Bitmap bmBox;

	public FileAdapter(Context ctx, ThumbnailManager thumbnailManager) {
		// Resources and inflation use the application context.
		this.context = ctx.getApplicationContext();
		this.thumbnailManager = thumbnailManager;
		
		bmFolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.cer_ic_list_folder);
		bmPDF = BitmapFactory.decodeResource(context.getResources(), R.drawable.cer_ic_list_pdf);
		bmUp = BitmapFactory.decodeResource(context.getResources(), R.drawable.cer_ic_list_up);
		
		progressPos = INITIALIZED;
	}

	@Override
	public int getCount() {
		// Zero until update has supplied items.
		return (fileItems != null ? fileItems.length : 0);
	}

	@Override
	public FileItem getItem(int position) {
		return fileItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two recycled-view types, 0 for the icons layout and 1 otherwise, so grid cells and list
		// rows are not reused for each other.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		synchronized (this) {
			return (this.layout == FILE_VIEW_ICONS) ? 0 : 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized (this) {
			return (this.layout == FILE_VIEW_LIST) ? 
				getListView(position, convertView, parent) : getGridView(position, convertView, parent);
		}
	}
	
	public void setProgressPos(int pos) {
		progressPos = pos;
	}

	/**
	 * A null array keeps the current items, so the layout can be switched on its own; observers
	 * are notified either way.
	 */
	public void update(FileItem[] fileItems, int layout) {
		synchronized (this) {
			if (fileItems != null) {
				this.fileItems = fileItems;
			}
			this.layout = layout;

			notifyDataSetChanged();
		}
	}
	
	/**
	 * Files fall back to the PDF icon when no thumbnail is available. The icons of the four account
	 * types are decoded on first use and then kept; any other account type yields null.
	 */
	private Bitmap getBitmap(FileItem fileItem) {
		Bitmap bitmap = null;

		// The order of checks matters: anything that is not a file, up entry or account falls
		// through to the folder icon.
		if (fileItem.isFile()) {
			if (thumbnailManager != null) {
				bitmap = thumbnailManager.getThumbnail(fileItem);
			}
			if (bitmap == null) {
				// Returning the shared bmPDF instance lets the view code detect a missing
				// thumbnail by identity.
				bitmap = bmPDF;
			}
		} else if (fileItem.isUp()) {
			bitmap = bmUp;
		} else if (fileItem.isAccount()) {
			int fileItemType = fileItem.getType();
			if (fileItemType == FileItem.TYPE_DROPBOX) {
				if (bmDropbox == null) {
					bmDropbox = BitmapFactory.decodeResource(context.getResources(), R.drawable.cer_ic_list_dropbox);
				}
				bitmap = bmDropbox;
			} else if (fileItemType == FileItem.TYPE_GOOGLE_DRIVE) {
				if (bmGoogleDrive == null) {
					bmGoogleDrive = BitmapFactory.decodeResource(context.getResources(), R.drawable.cer_ic_list_google_drive);
				}
				bitmap = bmGoogleDrive;
			} else if (fileItemType == FileItem.TYPE_MICROSOFT_SKYDRIVE) {
				if (bmMicrosoftSkyDrive == null) {
					bmMicrosoftSkyDrive = BitmapFactory.decodeResource(context.getResources(), R.drawable.cer_ic_list_microsoft_skydrive);
				}
				bitmap = bmMicrosoftSkyDrive;
			} else if (fileItemType == FileItem.TYPE_BOX) {
				if (bmBox == null) {
					bmBox = BitmapFactory.decodeResource(context.getResources(), R.drawable.cer_ic_list_box);
				}
				bitmap = bmBox;
			}
		} else {
			bitmap = bmFolder;
		}

		return bitmap;
	}

	private View getGridView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.cer_file_item, parent, false);
		}

		FileItem fileItem = getItem(position);
		Bitmap bitmap = getBitmap(fileItem);

		ImageView thumbnail = (ImageView)view.findViewById(R.id.cer_icon);
		thumbnail.setImageBitmap(bitmap);

		TextView name = (TextView)view.findViewById(R.id.cer_name);
		String nameText = fileItem.getName(context);		
		// Account cells append their details in parentheses, as in "Name (details)", and skip the
		// parentheses when the details are empty.
		if (fileItem.isAccount()) {
			name.setLines(5); // make up for 2nd line below
			String details = fileItem.getDetails(context);
			if (details.length() > 0) {
				nameText += " (" + details + ")";
			}
		} else {
			name.setLines(2); // standard filename text only
		}
		name.setText(nameText);
		
		// honor only active progress indicator
		ProgressBar progress = (ProgressBar)view.findViewById(R.id.cer_progress);
		// The spinner shows only when this row holds the fallback PDF icon for an existing file
		// with a manager present, and no row has claimed it or this row already did. Example: with
		// progressPos at -1, pending row 3 claims it, and pending row 5 then stays hidden until
		// setProgressPos changes it.
		if ((position == progressPos || progressPos == INITIALIZED) &&
			bitmap == bmPDF && fileItem.isFile() && fileItem.exists() && thumbnailManager != null) { // pending thumbnail
			progressPos = position;
			progress.setVisibility(View.VISIBLE);
		} else {
			// Set in both branches because a recycled view may still show the spinner from another
			// row.
			progress.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}

	private View getListView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.cer_file_row, parent, false);
		}

		FileItem fileItem = getItem(position);
		Bitmap bitmap = getBitmap(fileItem);

		ImageView thumbnail = (ImageView)view.findViewById(R.id.cer_icon);
		thumbnail.setImageBitmap(bitmap);

		TextView name = (TextView)view.findViewById(R.id.cer_name);
		name.setText(fileItem.getName(context));
		
		TextView details = (TextView)view.findViewById(R.id.cer_details);
		String detailsText = fileItem.getDetails(context);
		// Empty details collapse with GONE so the name takes the space.
		if (detailsText.length() > 0) {
			details.setText(detailsText);
			details.setVisibility(View.VISIBLE);
		} else {
			details.setVisibility(View.GONE);
		}
		
		// honor only active progress indicator
		ProgressBar progress = (ProgressBar)view.findViewById(R.id.cer_progress);
		if ((position == progressPos || progressPos == INITIALIZED) &&
			bitmap == bmPDF && fileItem.isFile() && fileItem.exists() && thumbnailManager != null) { // pending thumbnail
			progressPos = position;
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.INVISIBLE);
		}
		
		// Visibility and gravity are reset on every bind, since a recycled row may arrive with
		// other settings.
		thumbnail.setVisibility(View.VISIBLE);
		name.setVisibility(View.VISIBLE);
		name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		return view;
	}
}
