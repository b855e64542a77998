/*
 * A local file picker that starts in the external storage directory and lists each entry of the
 * current folder. Each row shows an icon or image thumbnail, a child count or file size, and the
 * modified time. Tapping a folder opens it; tapping a file up to 10 MB selects it and enables
 * Done. Done returns the absolute path under FILE_PATH_EXTRA with RESULT_OK. The back key climbs
 * to the parent folder until the start directory is reached. The adapter's rows and currentFiles
 * share the same order, which the click handler relies on to map a position to a File.
 */
package com.melderio.yingxia.activity.selector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.StorageUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择本地文件
 */
public class ChooseFileActivity extends MyBaseActivity implements View.OnClickListener {
	/** 文件路径 */
	public static final String FILE_PATH_EXTRA = "file_path";
	
	/** 后退 */
	private ImageView backImageView;
	/** 完成 */
	private TextView doneTextView;
	/** 当前路径 */
	private TextView pathTextView;
	/** 文件列表 */
	private ListView fileListView;
	/** 空数据提示框 */
	private TextView emptyPromptTextView;
	/** 文件名 */
	private TextView fileNameTextView;
	/** 文件大小 */
	private TextView fileSizeTextView;

	/** 当前文件夹 */
	private File currentDir;
	/** 当前文件夹下的文件 */
	private File[] currentFiles;
	/** 选定的文件 */
	private File selectedFile;
	/** 适配器 */
	private ChooseFileAdapter fileAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selector_choose_file_view);
		
		initViews();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 初始化页面
	 */
	private void initViews() {
		backImageView = (ImageView) this
				.findViewById(R.id.selector_choose_file_view_back_imageview);
		backImageView.setOnClickListener(this);

		doneTextView = (TextView) this
				.findViewById(R.id.selector_choose_file_view_done_textview);
		doneTextView.setOnClickListener(this);
		// Done stays disabled until a file is selected, which keeps selectedFile set whenever its
		// click runs.
		doneTextView.setEnabled(false);

		pathTextView = (TextView) this
				.findViewById(R.id.selector_choose_file_view_path_textview);
		
		fileListView = (ListView) this
				.findViewById(R.id.selector_choose_file_view_listview);
		emptyPromptTextView = (TextView) this
				.findViewById(R.id.selector_choose_file_view_empty_prompt_textview);
		emptyPromptTextView.setVisibility(View.GONE);
		fileNameTextView = (TextView) this
				.findViewById(R.id.selector_choose_file_view_file_name_textview);
		fileSizeTextView = (TextView) this
				.findViewById(R.id.selector_choose_file_view_file_size_textview);
	}

	/**
	 * 初始化数据
	 */
	private void initData(){

		// 初始化适配器
		fileAdapter = new ChooseFileAdapter(this, null);
		// The adapter starts with no rows; loadDirectory fills it.
		fileListView.setAdapter(fileAdapter);
		fileListView.setOnItemClickListener(itemClickListener);
	
		// 加载目录文件
		File firstDir =StorageUtils.getExternalDir();
		
		// If there is no external directory, only a toast is shown. The list stays empty and
		// currentDir stays null.
		if(firstDir==null){
			ToastUtils.showResource(this, R.string.nonexistence_sdcard_status);
		}else {
		    loadDirectory(firstDir);	
		}
		
	}
	
	/**
	 * 加载目录
	 * 
	 * @param dir
	 *            指定目录
	 */
	private void loadDirectory(File dir) {
		currentDir = dir;
		// listFiles returns null for an unreadable folder or a non-folder; showFiles treats null
		// as an empty list and shows the empty prompt.
		currentFiles = currentDir.listFiles();
		
		showPath();
		showFiles(currentFiles);
	}

	/**
	 * 显示当前路径
	 */
	private void showPath() {
		try{
			// The canonical path resolves "." and ".." parts. On IOException the label keeps its
			// previous text.
			pathTextView.setText("当前路径："+ currentDir.getCanonicalPath());
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * 显示列表里面的文件或文件夹
	 * 
	 * @param files
	 *            文件列表
	 */
	private void showFiles(File[] files) {
		ArrayList<HashMap<String, Object>> fileMaps = new ArrayList<HashMap<String, Object>>();
		if(files!=null){
			for (File file : files) {
				HashMap<String, Object> fileItem = new HashMap<String, Object>();
	
				// A folder's size column is its child count, e.g. 5 children give "5项". An
				// unreadable folder gives "0项".
				if (file.isDirectory()) {
					fileItem.put(ChooseFileAdapter.IMAGE_ID_KEY, R.drawable.icon_folder);
					String[] children = file.list();
					int fileItemCount = (children != null) ? children.length : 0;
					fileItem.put(ChooseFileAdapter.FILE_SIZE_KEY, fileItemCount + "项");
				} else {
					String  fileName = file.getName();
					
					if(StorageUtil.isImageExtension(StorageUtil.getFileExtension(fileName))){
						fileItem.put(ChooseFileAdapter.IMAGE_URI_KEY, "file://"+file.getAbsolutePath());
					}else{
						int iconRes=StorageUtil.getFileIconResId(this, fileName);
						fileItem.put(ChooseFileAdapter.IMAGE_ID_KEY, iconRes);
					}
					
					fileItem.put(ChooseFileAdapter.FILE_SIZE_KEY, StorageUtil.formatFileSize(file.length()));
				}
	
				fileItem.put(ChooseFileAdapter.FILE_NAME_KEY, file.getName());
				fileItem.put(ChooseFileAdapter.MODIFY_TIME_KEY,DateUtils2.formatDateMinute(file.lastModified()));
	
				// Rows are added in the same order as files, so row position equals the index into
				// currentFiles.
				fileMaps.add(fileItem);
			}
		}

		fileAdapter.replaceAll(fileMaps);
		// The list scrolls back to the top after each folder change.
		fileListView.setSelection(0);

		emptyPromptTextView.setVisibility(fileMaps.isEmpty() ? View.VISIBLE:View.GONE);
	}

	/**
	 * 文件项点击事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The position indexes currentFiles directly; this holds only because showFiles kept
			// the same order.
			if (currentFiles[position].isDirectory()) {
				loadDirectory(currentFiles[position]);
			} else {
				File file = new File(currentFiles[position].getAbsolutePath());
				// 目前最大支持10M文件的上传
				if (file.length() <= 10485760L) {
					selectedFile = file;

					fileNameTextView.setText(selectedFile.getName());
					fileSizeTextView.setText(StorageUtil.formatFileSize(selectedFile.length()));
					doneTextView.setEnabled(true);
				} else {
					// A refused file leaves any earlier selection and the Done state unchanged.
					ToastUtils.showResource(getSelf(), R.string.temporarily_support_uploading_files_less_than_10mb);
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		/** 后退 */
		case R.id.selector_choose_file_view_back_imageview:
			finish();
			break;
		/** 完成 */	
		case R.id.selector_choose_file_view_done_textview:
			Intent intent = new Intent();
			// selectedFile is set here because Done is enabled only after a file has been
			// accepted.
			intent.putExtra(FILE_PATH_EXTRA, selectedFile.getAbsolutePath());

			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 虚拟键事件
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is acted on, so one press moves up one level rather than two.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			try {
				// Paths are compared canonically. For example, in the Download folder below the
				// start directory, the start directory is reloaded and the key is consumed; at the
				// start directory the key falls through and the screen closes.
				if (!currentDir.getCanonicalPath().equals(StorageUtils.getExternalDir().getCanonicalPath())) {
					loadDirectory(currentDir.getParentFile());
					return true;
				}
			} catch (Exception e) {
				// Exceptions here include a null currentDir when no storage was found; the key
				// then goes to the default handling.
				e.printStackTrace();
			}
		}

		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * 文件（夹）列表适配器
	 */
	class ChooseFileAdapter extends BaseListAdapter<HashMap<String, Object>> {
		/** 图标资源ID */
		private static final String IMAGE_ID_KEY = "image_id";
		/** 图片  URL */
		private static final String IMAGE_URI_KEY = "image_uri";
		/** 文件名字   */
		private static final String FILE_NAME_KEY = "file_name";
		/** 修改日期 */
		private static final String MODIFY_TIME_KEY = "modify_time";
		/** 文件大小  */
		private static final String FILE_SIZE_KEY = "file_size";
		
		public ChooseFileAdapter(Context context,
				ArrayList<HashMap<String, Object>> fileMaps) {
			// Every row uses listview_item_choose_file, and the list starts as null until
			// replaceAll fills it.
			super(context, R.layout.listview_item_choose_file, fileMaps);
		}

		@Override
		public void bindView(ViewHolder viewHolder,
				HashMap<String, Object> fileMap, int position) {
			ImageView imageView = (ImageView) viewHolder
					.getView(R.id.listview_item_imageview);
			TextView fileNameTextView = (TextView) viewHolder
					.getView(R.id.listview_item_title_textview);
			TextView subTextView = (TextView) viewHolder
					.getView(R.id.listview_item_subtitle_textview);
			
			Integer imageId=(Integer) fileMap.get(IMAGE_ID_KEY);
			String imageUri=(String) fileMap.get(IMAGE_URI_KEY);
			String fileName=(String) fileMap.get(FILE_NAME_KEY);
			// The subtitle joins size and time, e.g. a folder with 3 children gives "3项  |  "
			// followed by its modified time.
			String subStr=String.format("%s  |  %s", (String)fileMap.get(FILE_SIZE_KEY),(String)fileMap.get(MODIFY_TIME_KEY));
			
			// A positive resource id takes priority; otherwise the image URI is loaded into the
			// view.
			if(imageId!=null&&imageId.intValue()>0){
				imageView.setImageResource(imageId);
			}else{
				ImageLoaderUtils.displayImage(imageView, imageUri);
			}

			
			fileNameTextView.setText(fileName);
			subTextView.setText(subStr);
		}
	}
}
