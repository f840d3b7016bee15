/*
 * Scans the device media store for audio, image, video and document files and shows them as a flat
 * list of type header rows, each followed by one row per file extension with a file count and a
 * byte total. A background AsyncTask builds the list and replaces the static items list, which the
 * category adapter reads directly, so a reference swap plus a notify redraws the view. Loads start
 * only after setMenuVisibility(true) has run, the context is set and no load is in flight. Tapping
 * an extension row queries the media store again for that type, keeps files with that extension,
 * and lists them in a dialog where image and video rows get thumbnails from their own background
 * tasks. While storage permissions are missing, a permission layout with its own toolbar replaces
 * the list.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Instances share the static items list and the static loadTask, so a list or task from one
 * instance is seen by any later instance.
 */
public class MediaFragment extends Fragment {

	/**
	 * Replaced as a whole by the load task. A load that failed or was cancelled before it built
	 * its list leaves it as it was.
	 */
	public static List<MediaCategory> items = new ArrayList<>();
	public static int mediaTitle = R.string.media;
	public static int mediaIcon = R.drawable.ic_media;
	/**
	 * Static so that a new load can reach and cancel a task started by another MediaFragment
	 * instance.
	 */
	private static AsyncTask<Integer, Void, Void> loadTask = null;

	private TextView loadingText;
	private TextView emptyText;
	private StorageCategoryAdapter categoryAdapter;
	private ListView mediaList;
	private PackageManager packageManager;
	private SwipeRefreshLayout refreshLayout;
	private Context context;
	private View rootView;
	private View listHeader;
	private ProgressBar progressBar;
	/**
	 * loadMediaList does nothing until setMenuVisibility(true) has set this.
	 */
	private boolean menuVisible = false; // important for auto fetch in first place
	/**
	 * Per instance; while true it blocks new loads and ignores taps on category rows.
	 */
	private boolean loading = false;
	private Toolbar toolbar;
	private Menu menu;
	private RelativeLayout listLayout;
	private RelativeLayout permissionLayout;
	private Button permissionButton;
	private View placeholderView;
	private Toolbar permissionToolbar;
	private Menu permissionMenu;
	/**
	 * Placeholder only; onCreateView replaces it with 60 dp converted to pixels before any file
	 * row is drawn.
	 */
	private int thumbnailSize = 30;

	/**
	 * Checks the menu item that matches AppSettings.storageModeIndexDefault; any other mode value
	 * leaves every item as it was, and a missing item is skipped.
	 */
	private void checkStorageMenuItem(Menu m) {
		if (m != null) {
			try {
				MenuItem appsItem = m.findItem(R.id.action_storage_apps);
				MenuItem mediaItem = m.findItem(R.id.action_storage_media);
				int mode = AppSettings.storageModeIndexDefault;
				if (mode == StorageFragment.MODE_APPS) {
					if (appsItem != null) {
						appsItem.setChecked(true);
					}
				} else if (mode == StorageFragment.MODE_MEDIA) {
					if (mediaItem != null) {
						mediaItem.setChecked(true);
					}
				}
			} catch (Exception ex) {ex.printStackTrace();}
		}
	}

	/**
	 * Both the list toolbar and the permission toolbar get this listener. A tap saves the chosen
	 * mode, asks the host's storage fragment to refresh, and returns false so the click is not
	 * reported as consumed.
	 */
	private void setupToolbarMenu(Toolbar tb) {
		if (tb != null) {
			tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == R.id.action_storage_apps) {
						AppSettings.getInstance(context).setStorageModeIndex(StorageFragment.MODE_APPS);
					} else if (item.getItemId() == R.id.action_storage_media) {
						AppSettings.getInstance(context).setStorageModeIndex(StorageFragment.MODE_MEDIA);
					}
					// The cast requires the host activity to be a MainActivity; the refresh is
					// skipped when the fragment is detached or the storage fragment is not set.
					if (MediaFragment.this.getActivity() != null && ((MainActivity) MediaFragment.this.getActivity()).storageFragment != null) {
						((MainActivity) MediaFragment.this.getActivity()).storageFragment.refreshFragment();
					}
					// Only the list toolbar's menu is re-synced here.
					checkStorageMenuItem(MediaFragment.this.menu);
					return false;
				}
			});
		}
	}

	/**
	 * Runs its media-store queries on the calling thread, the main thread when reached from a row
	 * tap, so a large store delays the dialog. The rows shown are the files of the category's type
	 * whose extension equals the category key.
	 */
	private void showCategoryDialog(final MediaCategory category) {
		if (context == null) {
			return;
		}

		final ArrayList<CallRecord2> resultList = new ArrayList<>();
		// Normalises the key for comparison, e.g. key "MP3 " becomes "mp3". A null key or "others"
		// becomes "", which matches only files whose extension is empty or null.
		String key = (category.key == null || category.key.equals("others"))? "" : category.key.trim().toLowerCase(Locale.US);

		// get files
		ArrayList<CallRecord2> files = new ArrayList<>();
		ArrayList<CallRecord2> tempList = new ArrayList<>();
		// Each type is queried twice, once with the flag true and once with false, and both
		// results are concatenated; a type not listed here leaves files empty and the dialog shows
		// its empty view.
		if (category.type.equals("video")) {
			tempList = MediaStoreQueries.queryVideos(context, true);
			files.addAll(tempList);
			tempList = MediaStoreQueries.queryVideos(context, false);
			files.addAll(tempList);
		} else if (category.type.equals("audio")) {
			tempList = MediaStoreQueries.queryAudio(context, true);
			files.addAll(tempList);
			tempList = MediaStoreQueries.queryAudio(context, false);
			files.addAll(tempList);
		} else if (category.type.equals("image")) {
			tempList = MediaStoreQueries.queryImages(context, true);
			files.addAll(tempList);
			tempList = MediaStoreQueries.queryImages(context, false);
			files.addAll(tempList);
		} else if (category.type.equals("apk")) {
			tempList = MediaStoreQueries.queryFilesByExtension(context, true, "apk");
			files.addAll(tempList);
			tempList = MediaStoreQueries.queryFilesByExtension(context, false, "apk");
			files.addAll(tempList);
		} else if (category.type.equals("work")) {
			tempList = MediaStoreQueries.queryDocuments(context, true);
			files.addAll(tempList);
			tempList = MediaStoreQueries.queryDocuments(context, false);
			files.addAll(tempList);
		}

		for (int ii = 0; ii != files.size(); ii++) {
			CallRecord2 row = files.get(ii);
			// The record's date field is used as the file path here and in the file adapter.
			String fn = row.date;
			File f = new File(fn);
			String fileName = f.getName();

			String ext = MediaStoreQueries.getFileExtension(fileName);
			ext = (ext == null)?"":ext;
			// Example: path "/sdcard/Music/a.Mp3" gives extension "Mp3", which lowercases to "mp3"
			// and matches key "mp3".
			if (ext.trim().toLowerCase(Locale.US).equals(key)) {
				resultList.add(row);
			}
		}
		// Largest files first, with ties ordered by path.
		Collections.sort(resultList, fileComparator);


		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.mediafile_popup_dialog, null);
		final TextView tvTitle = (TextView) contentView.findViewById(R.id.tvTitle);
		final ImageView logo = (ImageView) contentView.findViewById(R.id.logo);
		final TextView tvEmpty = (TextView) contentView.findViewById(R.id.emptyView);
		final ListView list = (ListView) contentView.findViewById(R.id.lvSubmedia);
		list.setEmptyView(tvEmpty);
		View footer = inflater.inflate(R.layout.dummy_footer, null);
		// A non-selectable footer after the rows. The list has no header views, so a click
		// position indexes resultList directly.
		list.addFooterView(footer, null, false);


		if (category.type.equals("audio")) {
			logo.setImageResource(R.drawable.ic_audio);
		} else if (category.type.equals("video")) {
			logo.setImageResource(R.drawable.ic_video);
		} else if (category.type.equals("image")) {
			logo.setImageResource(R.drawable.ic_image);
		} else if (category.type.equals("apk")) {
			logo.setImageResource(R.drawable.ic_apk);
		} else if (category.type.equals("work")) {
			logo.setImageResource(R.drawable.ic_work);
		}
		logo.setColorFilter(Color.WHITE);

		FileListAdapter adapter = new FileListAdapter(context, R.layout.submedia_list_row, resultList, category.type);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
				public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				try {
					// Clicks on apk files are ignored. Other files are opened with ACTION_VIEW,
					// using the stored MIME type and a content URI the viewer may read.
					if (!category.type.equals("apk")) {
						// Uses position unchanged because nothing is added above the rows.
						CallRecord2 selectedRow = resultList.get(position);
						File file = new File(selectedRow.date);

						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// The record's photoUri field is passed as the MIME type. getUriForFile
						// throws for a file outside the provider's configured paths; the catch
						// below absorbs that and nothing opens.
						intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), selectedRow.photoUri);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					}
				} catch (Exception ex) {ex.printStackTrace();}
			}
		});




		String subject = context.getString(R.string.file_type) + " : " + category.key;
		String okButtonLabel = context.getString(R.string.ok);
		String cancelButtonLabel = context.getString(R.string.cancel);

		tvTitle.setText(subject);

		// Both buttons have empty listeners, so either one just closes the dialog.
		AppUtils.showConfirmDialog(context, okButtonLabel, cancelButtonLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}, 16, contentView );

	}

	/**
	 * Orders extension rows within one type. Example: A (500 bytes, 3 files) and B (500 bytes, 5
	 * files) tie on size, so B comes first on count; rows that also tie on count fall back to name
	 * order.
	 */
	private Comparator<MediaCategory> entryComparator = new Comparator<MediaCategory>() {
		public int compare(MediaCategory f1, MediaCategory f2) {

			// larger size first, then more files, then by name
			long long1 = f1.size;
			long long2 = f2.size;

			if (long1 > long2) {
				return -1;
			} else if (long1 < long2) {
				return +1;
			} else {
				long1 = f1.count;
				long2 = f2.count;

				if (long1 > long2) {
					return -1;
				} else if (long1 < long2) {
					return +1;
				} else {
					return f1.name.compareTo(f2.name);
				}
			}
		}
	};

	/**
	 * The duration field is treated as the file's byte size (the file adapter formats it with
	 * formatBytes); bigger files come first and ties are ordered by path.
	 */
	private Comparator<CallRecord2> fileComparator = new Comparator<CallRecord2>() {
		public int compare(CallRecord2 f1, CallRecord2 f2) {

			long long1 = f1.duration;
			long long2 = f2.duration;

			if (long1 > long2) {
				return -1;
			} else if (long1 < long2) {
				return +1;
			} else {
				return f1.date.compareTo(f2.date);
			}
		}
	};


	/**
	 * Reports no permission while the fragment has no context, which keeps the permission layout
	 * showing.
	 */
	private boolean hasPermission() {
		return context != null && PermissionUtils.hasPermissions(context, MainActivity.STORAGE_PERMISSIONS);
	}

	private void initFragmentView() {
		bindViews();
	}

	/**
	 * The guards run in a fixed order: no context, menu not yet visible, or a load already running
	 * each return without touching the current list.
	 */
	private void loadMediaList() {
		if (context == null) {
			return;
		}

		if (!menuVisible) {
			return;
		}

		if (loading) {
			return;
		}

		try {
			// cancel a previous load that is still running
			if (loadTask != null && !loadTask.isCancelled()) {
				loadTask.cancel(true);
			}
		} catch (Exception ex) {ex.printStackTrace();}


		try {
			// Set here on the main thread and cleared when the task finishes or is cancelled.
			loading = true;
			// execute() uses AsyncTask's default serial executor; the parameter 1 is not read by
			// the task.
			loadTask = new AsyncTask<Integer, Void, Void>() {
				// Stays null if buildMediaList throws, which the completion callbacks treat as a
				// failed build.
				public ArrayList<MediaCategory> loaded;
				@Override
				protected Void doInBackground(Integer... params) {
					try {
						Log.d("usageAnalyzer", "*** delayMediaListLoad...");
						// Runs off the main thread and reads the fragment's context while it runs.
						loaded = buildMediaList();
					} catch (Exception ex) {ex.printStackTrace();}
					return null;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					if (context != null) {
						if (packageManager == null) {
							packageManager = context.getPackageManager();
						}

						// Only the text is set here; its visibility is controlled elsewhere, in
						// setMenuVisibility and in the completion callbacks.
						loadingText.setText(context.getString(R.string.loading));
					}

				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					try {
						// A cancelled task publishes its list only if it had built one.
						if (loaded != null) {
							items = loaded;
						}
						if (categoryAdapter != null) {
							categoryAdapter.notifyDataSetChanged();
						}
						// loading is cleared in finally so a failure while updating views cannot
						// leave later loads blocked.
						loadingText.setVisibility(View.GONE);
					} catch (Exception ex) {ex.printStackTrace();} finally {loading = false;}
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					try {
						// The adapter reads the static list directly, so swapping the reference
						// and notifying is enough to redraw. A failed build keeps the old list.
						if (loaded != null) {
							items = loaded;
						}
						if (categoryAdapter != null) {
							categoryAdapter.notifyDataSetChanged();
						}
						loadingText.setVisibility(View.GONE);
					} catch (Exception ex) {ex.printStackTrace();} finally {loading = false;}
				}
			}.execute(1);
		} catch (Exception ex) {ex.printStackTrace(); loading = false;}

	}

	/**
	 * Builds rows in a fixed order: audio, image, video, then work. Each section starts with a
	 * header row carrying the type's total file count and byte size, followed by one row per
	 * extension sorted by entryComparator. Example: if countByExtension reports mp3 with endTime 2
	 * and startTime 5 MB, and ogg with 1 and 1 MB, the audio section reads Audio (3), then MP3 (2)
	 * and OGG (1). This method builds no apk section.
	 */
	private ArrayList<MediaCategory> buildMediaList() {
		ArrayList<MediaCategory> list = new ArrayList<>();
		MediaCategory mc = null;

		ArrayList<CallRecord2> files = new ArrayList<>();
		ArrayList<CallRecord2> tempList = new ArrayList<>();
		long size = 0;
        // Hashtable iteration order is unspecified, so each section's extension rows are sorted
        // before they are added.
        Hashtable<String, TimeRange> counts = new Hashtable<>();
		ArrayList<MediaCategory> types = new ArrayList<>();

		// 1. audio //
        // header
		mc = new MediaCategory();
		tempList = MediaStoreQueries.queryAudio(context, true);
		files.addAll(tempList);
		tempList = MediaStoreQueries.queryAudio(context, false);
		files.addAll(tempList);
		size = MediaStoreQueries.totalSize(files);
		
		mc.count = files.size();
		mc.size = size;
        mc.key = "audio";
		mc.type = "audio";
        mc.name = context.getString(R.string.audio);
		mc.isHeader = true;
		list.add(mc);
		// entries
        counts = MediaStoreQueries.countByExtension(files);
		types = new ArrayList<>();
		for (String key : counts.keySet()) {
			TimeRange value = counts.get(key);
			MediaCategory mc2 = new MediaCategory();
			mc2.count = value.endTime;
			mc2.size = value.startTime;
			mc2.type = "audio";
			mc2.key = key;
			mc2.name = key.toUpperCase(Locale.US);
			
			// Extensions with a zero count get no row.
			if (mc2.count > 0) {
				types.add(mc2);
			}
		}
		Collections.sort(types,entryComparator);
		list.addAll(types);



		// 2. image //
        // header
		mc = new MediaCategory();
		// A fresh list per section; reusing the previous one would add the audio files into the
		// image totals.
		files = new ArrayList<>();
		tempList = MediaStoreQueries.queryImages(context, true);
		files.addAll(tempList);
		tempList = MediaStoreQueries.queryImages(context, false);
		files.addAll(tempList);
		size = MediaStoreQueries.totalSize(files);
		
		mc.count = files.size();
		mc.size = size;
        mc.key = "image";
        mc.type = "image";
        mc.name = context.getString(R.string.image);
		mc.isHeader = true;
		list.add(mc);
		// entries
        counts = MediaStoreQueries.countByExtension(files);
		types = new ArrayList<>();
		for (String key : counts.keySet()) {
			TimeRange value = counts.get(key);
			MediaCategory mc2 = new MediaCategory();
			mc2.count = value.endTime;
			mc2.size = value.startTime;
            mc2.key = key;
            mc2.name = key.toUpperCase(Locale.US);
            mc2.type = "image";

			if (mc2.count > 0) {
				types.add(mc2);
			}
		}
		Collections.sort(types,entryComparator);
		list.addAll(types);



		// 3. video //
        // header
		mc = new MediaCategory();
		files = new ArrayList<>();
		tempList = MediaStoreQueries.queryVideos(context, true);
		files.addAll(tempList);
		tempList = MediaStoreQueries.queryVideos(context, false);
		files.addAll(tempList);
		size = MediaStoreQueries.totalSize(files);
		
		mc.count = files.size();
		mc.size = size;
        mc.key = "video";
        mc.name = context.getString(R.string.video);
		mc.isHeader = true;
		mc.type = "video";
		list.add(mc);
		// entries
        counts = MediaStoreQueries.countByExtension(files);
		types = new ArrayList<>();
		for (String key : counts.keySet()) {
			TimeRange value = counts.get(key);
			MediaCategory mc2 = new MediaCategory();
			mc2.count = value.endTime;
			mc2.size = value.startTime;
            mc2.key = key;
            mc2.name = key.toUpperCase(Locale.US);
            mc2.type = "video";
			
			if (mc2.count > 0) {
				types.add(mc2);
			}
		}
		Collections.sort(types,entryComparator);
		list.addAll(types);



		// 4. Work //
        // header
		mc = new MediaCategory();
		files = new ArrayList<>();
		tempList = MediaStoreQueries.queryDocuments(context, true);
		files.addAll(tempList);
		tempList = MediaStoreQueries.queryDocuments(context, false);
		files.addAll(tempList);
		size = MediaStoreQueries.totalSize(files);
		
		// Unlike the first three sections, the work header and its rows are added only when at
		// least one document was found.
		if (files.size() > 0) {
			mc.count = files.size();
			mc.size = size;
			mc.key = "work";
			mc.name = context.getString(R.string.work);
			mc.isHeader = true;
			mc.type = "work";
			list.add(mc);

			// entries
			counts = MediaStoreQueries.countByExtension(files);
			types = new ArrayList<>();
			for (String key : counts.keySet()) {
				TimeRange value = counts.get(key);
				MediaCategory mc2 = new MediaCategory();
				mc2.count = value.endTime;
				mc2.size = value.startTime;
				mc2.key = key;
				mc2.name = key.toUpperCase(Locale.US);
				mc2.type = "work";

				if (mc2.count > 0) {
					types.add(mc2);
				}
			}
			Collections.sort(types, entryComparator);
			list.addAll(types);
		}

		return list;
	}

	/**
	 * Uses request code 12351, the same code onRequestPermissionsResult looks for; with permission
	 * already granted it only refreshes the layout.
	 */
	private void requestMediaPermission() {
		if (!hasPermission()) {
			ActivityCompat.requestPermissions(getActivity(), MainActivity.STORAGE_PERMISSIONS, 12351);
		} else {
			updatePermissionLayout();
		}
	}

	/**
	 * Needs the context set, so it runs only after onCreateView has assigned it.
	 */
	private void computeThumbnailSize() {
		thumbnailSize = AppUtils.dpToPx(this.context, 60.0F);
	}

	// return new instance of MediaFragment
	public static MediaFragment newInstance() {

		MediaFragment fragment = new MediaFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	// bind all views in this fragment
	private void bindViews() {
		loadingText = (TextView) rootView.findViewById(R.id.tvLoading);
		emptyText = (TextView) rootView.findViewById(R.id.emptyView);
		mediaList = (ListView) rootView.findViewById(R.id.lvMedia);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		permissionToolbar = (Toolbar) rootView.findViewById(R.id.toolbar4Permission);
		// This toolbar belongs to the list header row, so it scrolls with the list; the permission
		// layout has its own toolbar with the same menu.
		toolbar = (Toolbar) listHeader.findViewById(R.id.toolbar);
		toolbar.setTitle(context.getString(R.string.media_store));

		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.storage_menu);
		menu = toolbar.getMenu();
		checkStorageMenuItem(menu);
		setupToolbarMenu(toolbar);

		permissionToolbar.setTitle(context.getString(R.string.media_store));
		permissionToolbar.getMenu().clear();
		permissionToolbar.inflateMenu(R.menu.storage_menu);
		permissionMenu = permissionToolbar.getMenu();
		checkStorageMenuItem(permissionMenu);
		setupToolbarMenu(permissionToolbar);


		mediaList.setEmptyView(emptyText);
		// The header counts as list position 0, so the item click handler subtracts
		// getHeaderViewsCount before indexing items.
		mediaList.addHeaderView(listHeader);
		View footer = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
		mediaList.addFooterView(footer, null, false);

		// Measures only the start of the load, because the list itself is built on a background
		// thread.
		long t1 = System.currentTimeMillis();
		// Starts the load before the adapter exists; the task callbacks skip notifying while
		// categoryAdapter is null.
		loadMediaList();
		long t2 = System.currentTimeMillis();

		long diff = t2 - t1;
		Log.d("usageAnalyzer", "*** media load time: " + diff + "ms");

		// The adapter reads the static items list on each call, so a later replacement of items is
		// picked up.
		categoryAdapter = new StorageCategoryAdapter(context, R.layout.media_list_row);
		mediaList.setAdapter(categoryAdapter);
		listLayout = (RelativeLayout) rootView.findViewById(R.id.listLayout);
		permissionLayout = (RelativeLayout) rootView.findViewById(R.id.permissionLayout);
		permissionButton = (Button) rootView.findViewById(R.id.btnPermission);
		permissionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestMediaPermission();
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner is stopped at once; the loading text shows progress instead.
				refreshLayout.setRefreshing(false);
				loadMediaList();
			}
		});
		
		// on category clicked
		mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			// position + header
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				try {
					if (loading) {
						return;
					}
					// Example: with one header view, a tap at position 3 reads items.get(2).
					int pos = position - mediaList.getHeaderViewsCount();
					MediaCategory item = items.get(pos);
					
					if (item != null 
							&& context != null 
							&& !loading
							&& !item.isHeader
						)
						{
							// Header rows and taps during a load open no dialog.
							showCategoryDialog(item);
						}
				} catch (Exception ex) {ex.printStackTrace();}
			}
		});

		
		// Must run after listLayout and permissionLayout are bound just above.
		updatePermissionLayout();

	}
	
	private void initState() {
		
	}

	/**
	 * Public, but it dereferences listLayout and permissionLayout, so it must not be called before
	 * bindViews has run.
	 */
	public void updatePermissionLayout() {
		if (!hasPermission()) {
			listLayout.setVisibility(View.GONE);
			permissionLayout.setVisibility(View.VISIBLE);
		} else {
			listLayout.setVisibility(View.VISIBLE);
			permissionLayout.setVisibility(View.GONE);
			// The permission toolbar is also hidden once permission is granted.
			if (permissionToolbar != null) {
				permissionToolbar.setVisibility(View.GONE);
			}
		}
	}

	// on first create
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initState();
	}

	// on create view
	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle saveInstanceState) {
		// The host activity serves as this fragment's context for view work and for queries.
		context = getActivity();
		computeThumbnailSize();

		rootView = inflater.inflate(R.layout.fragment_media, container, false);
		listHeader = inflater.inflate(R.layout.media_list_row_header, null);
		initFragmentView();
		return rootView;
	}

	// after permission requested
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only code 12351 from requestMediaPermission is handled. The result is passed to
		// PermissionUtils.checkAndRequest with a callback that reloads the list and switches the
		// layout.
		if (requestCode == 12351)
		{
			if (getActivity() == null) {
				return;
			}
			String permissionMessageTemplate =
					getString(R.string.media_permission_required);

			Runnable callback  = new Runnable() {
				@Override
				public void run() {
					loadMediaList();
					updatePermissionLayout();
				}
			};

			PermissionUtils.checkAndRequest(getActivity(),
					callback,
					permissionMessageTemplate,
					requestCode,
					MainActivity.STORAGE_PERMISSIONS);
		}
	}

	/**
	 * This can be called before onCreateView, so views may still be null here; loadMediaList
	 * returns early until a context exists.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		this.menuVisible = menuVisible;

		// A load is started only when the fragment becomes visible with an empty list; otherwise
		// the existing list is kept.
		if (menuVisible && (MediaFragment.items == null || MediaFragment.items.size() == 0)) {
			Log.d("usageAnalyzer", "***  menuVisible");
			loadMediaList();
		} else {
			if (loadingText != null) {
				if (MediaFragment.items == null) {
					loadingText.setVisibility(View.VISIBLE);
				} else {
					// With a non-null list, the loading text is made visible again only when the
					// list holds exactly 2, 4 or 6 rows.
					if (items.size() == 2 || items.size() == 4 || items.size() == 6) {
						loadingText.setVisibility(View.VISIBLE);
					}
				}

			}
		}
	}
	
	public void refresh() {
		loadMediaList();
	}


	/**
	 * Ignores the list it passes to super and reads the static items for both count and rows.
	 */
	class StorageCategoryAdapter extends ArrayAdapter<MediaCategory> {
		Context context;
		int itemLayout;

		public StorageCategoryAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId, MediaFragment.items);
			this.context = context;
			this.itemLayout = layoutResourceId;
		}

		@Override
		public int getCount() {
			// Returns 0 if the list is null.
			return (items == null) ? 0 : items.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			CategoryRowHolder holder = null;

			if (row == null) {
				row = View.inflate(getContext(), itemLayout, null);
				holder = new CategoryRowHolder(row);
				row.setTag(holder);
			} else {
				holder = (CategoryRowHolder) row.getTag();
			}

			// Reads items afresh, so it always reflects the most recent list the load task stored.
			MediaCategory entryItem = items.get(position);

			holder.nameView.setText(entryItem.name + "  (" + entryItem.count + ")");

			String sizeString = AppUtils.formatBytes(entryItem.size);

			// A zero byte total shows no size text at all, not a formatted "0".
			if (entryItem.size == 0) {
				holder.descriptionView.setText("");
			} else {
				holder.descriptionView.setText(sizeString);
			}
			
			// header
			if (entryItem.isHeader) {
				holder.holderLayout.setBackgroundColor(Color.LTGRAY);
			} else {
				holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
			}

			// icon
			
			holder.icon.setVisibility(View.VISIBLE);
			// Rows whose key is one of these type names get a type icon and black text. Any other
			// key is treated as an extension row in the final branch.
			if (entryItem.key.equals("audio")) {
				holder.icon.setImageResource(R.drawable.ic_audio);
				holder.icon.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			} else if (entryItem.key.equals("video")) {
				holder.icon.setImageResource(R.drawable.ic_video);
				holder.icon.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			} else if (entryItem.key.equals("image")) {
				holder.icon.setImageResource(R.drawable.ic_image);
				holder.icon.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			} else if (entryItem.key.equals("apk")) {
				holder.icon.setImageResource(R.drawable.ic_apk);
				holder.icon.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			} else if (entryItem.key.equals("work")) {
				holder.icon.setImageResource(R.drawable.ic_work);
				holder.icon.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			} else {
				holder.icon.setImageResource(R.drawable.ic_dot);
				holder.icon.setColorFilter(Color.LTGRAY);
				holder.nameView.setTextColor(Color.DKGRAY);
				holder.descriptionView.setTextColor(Color.DKGRAY);

				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

				// Example: extension key "mp3" with count 2 shows as "  -   MP3  (2)", indented
				// under its header with the icon hidden.
				holder.nameView.setText("  -   " + entryItem.name + "  (" + entryItem.count + ")");
				holder.icon.setVisibility(View.GONE);
			}

			return row;
		}
	}


	/**
	 * Caches the row's view lookups so recycled rows skip findViewById.
	 */
	static class CategoryRowHolder {
		public LinearLayout holderLayout;
		public ImageView icon;
		public TextView nameView;
		public TextView descriptionView;
		
		public String label = "";

		public CategoryRowHolder(View v) {
			this.icon = (ImageView) v.findViewById(R.id.image);
			this.nameView = (TextView) v.findViewById(R.id.tvName);
			this.descriptionView = (TextView) v.findViewById(R.id.tvDescription);

			this.holderLayout = (LinearLayout) v.findViewById(R.id.holderLayout);
		}
	}

	/**
	 * Shows the files of one extension in the dialog; the category string chooses between image
	 * thumbnails, video thumbnails and a plain file icon.
	 */
	class FileListAdapter extends ArrayAdapter<CallRecord2> {
		Context context;
		int rowLayout;
		ArrayList<CallRecord2> files = new ArrayList<>();
		String category = "";

		public FileListAdapter(Context context, int layoutResourceId, ArrayList<CallRecord2> items, String type) {
			super(context, layoutResourceId, items);
			this.files = new ArrayList<>();
			this.context = context;
			this.rowLayout = layoutResourceId;
			// files and the adapter's backing list are the same list instance, the resultList
			// built by showCategoryDialog.
			this.files = items;
			this.category = type;
		}

		@Override
		public int getCount() {
			return (files == null) ? 0 : files.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			FileRowHolder holder = null;

			if (row == null) {
				row = View.inflate(getContext(), rowLayout, null);
				holder = new FileRowHolder(row);
				row.setTag(holder);
			} else {
				holder = (FileRowHolder) row.getTag();
			}

			final CallRecord2 entryItem = files.get(position);
			holder.nameView.setText(entryItem.name);
			holder.subtitleView.setText(entryItem.date);
			// The path goes in the subtitle, and the duration field is shown as a byte size.
			holder.descriptionView.setText(AppUtils.formatBytes(entryItem.duration));

			// Records which file this recycled row now shows, so a slower thumbnail task can tell
			// whether its result still applies.
			holder.fileId = entryItem.callId;


			if (category.equals("image")) {
				// Sizes the thumbnail and shows a placeholder first, so a recycled row never keeps
				// the previous file's bitmap while the new one loads.
				holder.thumbnail.getLayoutParams().height = thumbnailSize;
				holder.thumbnail.getLayoutParams().width = thumbnailSize;
				holder.thumbnail.setImageResource(R.drawable.ic_file);

				File f = new File(entryItem.date);
				// A thumbnail is fetched only for a file that exists and can be read; otherwise a
				// generic image icon is shown.
				if (f.exists() && f.canRead()) {

					// Image thumbnails use execute(), which runs on AsyncTask's default serial
					// executor one at a time, unlike the video branch's thread pool.
					new AsyncTask<FileRowHolder, Void, Void>() {
						public Bitmap thumbBitmap = null;
						private FileRowHolder holder;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(FileRowHolder... params) {
							holder = params[0];

							// The record's callId is passed as the media-store id of the image;
							// MICRO_KIND asks for the smallest thumbnail.
							thumbBitmap = MediaStore.Images.Thumbnails.getThumbnail(
									context.getContentResolver(), entryItem.callId,
									MediaStore.Images.Thumbnails.MICRO_KIND,
									null);

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);

							// the row may have been recycled for another file meanwhile
							if (thumbBitmap != null && holder.fileId == entryItem.callId) {
								holder.thumbnail.setImageBitmap(thumbBitmap);
							}
						}

					}.execute(holder);
				} else {
					holder.thumbnail.setImageResource(R.drawable.ic_image);
				}



			} else if (category.equals("video")) {
				holder.thumbnail.getLayoutParams().height = thumbnailSize;
				holder.thumbnail.getLayoutParams().width = thumbnailSize;
				holder.thumbnail.setImageResource(R.drawable.ic_video_file);

				File f = new File(entryItem.date);
				if (f.exists() && f.canRead()) {
					// Video thumbnails use the thread pool executor, so several can load at once.
					new AsyncTask<FileRowHolder, Void, Void>() {
						public Bitmap thumbBitmap = null;
						private FileRowHolder holder;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(FileRowHolder... params) {
							holder = params[0];

							// The record's callId is passed as the media-store id of the video.
							thumbBitmap = MediaStore.Video.Thumbnails.getThumbnail(
									context.getContentResolver(), entryItem.callId,
									MediaStore.Video.Thumbnails.MICRO_KIND,
									null);

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);

							// the row may have been recycled for another file meanwhile
							if (thumbBitmap != null && holder.fileId == entryItem.callId) {
								holder.thumbnail.setImageBitmap(thumbBitmap);
							}
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
				} else {
					holder.thumbnail.setImageResource(R.drawable.ic_video_file);
				}




			} else {
				holder.thumbnail.setImageResource(R.drawable.ic_file);
			}


			return row;
		}
	}


	/**
	 * Caches a file row's views together with the id of the file it shows.
	 */
	static class FileRowHolder {
		public TextView nameView;
		public TextView descriptionView;
		public ImageView thumbnail;
		public TextView subtitleView;

		public FileRowHolder(View v) {
			this.nameView = (TextView) v.findViewById(R.id.tvName);
			this.descriptionView = (TextView) v.findViewById(R.id.tvDescription);
			this.subtitleView = (TextView) v.findViewById(R.id.tvSubtitle);
			this.thumbnail = (ImageView) v.findViewById(R.id.image);
		}

		/**
		 * -1 until the adapter first binds the row to a file.
		 */
		public long fileId = -1;
	}


}
