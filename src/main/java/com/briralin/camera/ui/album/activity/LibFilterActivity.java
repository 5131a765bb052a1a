/*
 * Lets the user preview a video through selectable filters and then either render it to a target
 * file or go straight to sharing. onResume drives setup through a storage-permission check into
 * initViews, which reads the source path, target path and size from the intent. Saving pauses
 * playback and sets the saving flag, which blocks clicks and back presses. It then either opens
 * the share sheet for the source or transcodes to the target. A finished transcode passes through
 * a media scan into the handler, which then shares or opens ScreenShotShareActivity. Static
 * ShareConfig fields carry the mode, index and progress callback, and onDestroy resets the mode
 * and index.
 */
package com.briralin.camera.ui.album.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvilin.videofilter.filter.helper.MagicFilterType;
import com.elvilin.videofilter.media.MediaConfig;
import com.elvilin.videofilter.ui.FilterAdapter;
import com.elvilin.videofilter.ui.VideoFilterView;
import com.yi.libshare.ShareConfig;
import com.priberex.common.widget.SmoothLinearLayoutManager;
import com.briralin.camera.R;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.community.share.ShareController;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.community.activity.ShareEditActivity;
import com.briralin.camera.ui.community.fragment.SharePlatformChooseFragment;
import com.briralin.camera.ui.main.activity.BaseActivity;

public class LibFilterActivity extends BaseActivity implements MediaScannerConnection.OnScanCompletedListener,View.OnClickListener {
	private VideoFilterView filterView;
	private RecyclerView filterList;
	private FilterAdapter filterAdapter;
	private View filterLayout;
	private ProgressBar playProgressBar;
	private View savingLayout;
	private RelativeLayout pauseLayout;
	private LinearLayout playingPanel;
	/**
	 * Read by the save click, which pauses only when this is true, and by the control click, which
	 * flips it.
	 */
	private boolean playing = true;

	private ProgressBar saveProgressBar;
	private TextView saveStatus;
	private ImageView controlButton;

	/**
	 * Intent extra keys read in initViews; the width and height fall back to 1 when the caller
	 * leaves them out.
	 */
	public static String EXTRA_SRC_PATH = "srcPath";
	public static String EXTRA_TARGET_PATH = "targetPath";
	public static String EXTRA_TARGET_WIDTH = "targetWidth";
	public static String EXTRA_TARGET_HEIGHT = "targetHeight";

	private String sourcePath;
	private int targetWidth;
	private int targetHeight;
	/**
	 * Installed as the static ShareConfig.progressListener in initViews; its callback truncates
	 * the float values into progressValue and progressMax for message 102 to apply.
	 */
	private ShareConfig.ProgressCallback progressListener;
	private int progressValue;
	private int progressMax;

	private boolean saving = false;//avoid saving video twice

	/**
	 * Message 100 means the rendered file has been scanned, 101 that a click arrived while saving,
	 * and 102 that playback progress changed. Message 100 clears saving, then either opens the
	 * share sheet for targetPath when ShareConfig.currentIndex is -1, or hands targetPath to
	 * ScreenShotShareActivity and finishes.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 100:
					saveStatus.setText(getString(R.string.savingok));

					ToastUtils.showToast(getApplicationContext(), getString(R.string.video_saved_in,targetPath));

					saving = false;
					if(ShareConfig.currentIndex == -1) {
                        shareVideo(targetPath);
                    } else {
						Intent shareIntent = new Intent(getApplicationContext(), ScreenShotShareActivity.class);
						shareIntent.putExtra("media_path", targetPath);
						startActivity(shareIntent);
						finish();
					}
					break;
				case 101:
					Toast.makeText(LibFilterActivity.this, getString(R.string.savingbusy), Toast.LENGTH_SHORT).show();
					break;
				case 102:
					// Progress can be reported before initViews has found the bar, so a null bar
					// is skipped.
					if(playProgressBar != null) {
						playProgressBar.setMax(progressMax);
						playProgressBar.setProgress(progressValue);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Reads the intent extras and builds the whole UI. It is reached from checkPermissionsAndInit, which
	 * onResume calls until the view is set up.
	 */
	private void initViews() {
		sourcePath = getIntent().getStringExtra(EXTRA_SRC_PATH);
		targetPath = getIntent().getStringExtra(EXTRA_TARGET_PATH);
		targetWidth = getIntent().getIntExtra(EXTRA_TARGET_WIDTH, 1);
		targetHeight = getIntent().getIntExtra(EXTRA_TARGET_HEIGHT, 1);

		// MediaConfig is a shared singleton; a null format after setting the path means the source
		// could not be analysed, so the user is told and the screen finishes.
		MediaConfig.getInstance().setPath(sourcePath);
		if(MediaConfig.getInstance().getFormat() == null) {
			ToastUtils.showToast(this, R.string.video_edit_analyse_fail);
			finish();
		}

		Log.d("debug_filter", "start: " + sourcePath + ", width: " + targetWidth
				+ ", height: " + targetHeight);

		MediaConfig.getInstance().setTrackIndex(40);

		filterView = (VideoFilterView) findViewById(R.id.libvideo_filter_view);
		filterView.requestFocus();
		filterView.setFocusableInTouchMode(true);

		Point displaySize = new Point();
		getWindowManager().getDefaultDisplay().getSize(displaySize);

		// The preview spans the display width at half that height; for a 1080-pixel-wide display
		// this gives 1080 x 540.
		ViewGroup.LayoutParams params = filterView.getLayoutParams();
		params.width = displaySize.x;
		params.height = displaySize.x / 2;

		filterView.setLayoutParams(params);
		// Percentages from the view's own save go straight to the saving bar.
		filterView.setOnSaveProgress(new VideoFilterView.OnSaveProgressListener() {
			@Override
			public void onSaveProgress(int percent) {
				saveProgressBar.setProgress(percent);
			}
		});

		filterList = (RecyclerView) findViewById(R.id.rv_filter);
		LinearLayoutManager layoutManager = new SmoothLinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		filterList.setLayoutManager(layoutManager);

		filterAdapter = new FilterAdapter(this);
		filterList.setAdapter(filterAdapter);
		filterAdapter.setOnFilterSelectListener(new FilterAdapter.OnFilterSelectListener() {
			@Override
			public void onFilterSelected(MagicFilterType type) {
				// Only the MY3 filter shows the pause overlay; any other choice hides it, and
				// touching the overlay hides it too.
				switch (type) {
					case MY3:
						pauseLayout.setVisibility(View.VISIBLE);
						break;
					default:
						pauseLayout.setVisibility(View.GONE);
						break;
				}
				// Picking any filter sets the static share mode to 1 before the render filter
				// changes and the view refreshes.
				ShareConfig.shareMode = 1;
				filterView.getMovieRender().setFilter(type);
				filterView.refresh();
			}

			@Override
			public void onIndexSelected(int index) {

			}
		});

		playProgressBar = (ProgressBar)findViewById(R.id.playprogress);
		pauseLayout = (RelativeLayout) findViewById(R.id.libvideo_filter_pause);
		pauseLayout.setVisibility(View.GONE);
		pauseLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pauseLayout.setVisibility(View.GONE);
				return true;
			}
		});

		savingLayout = findViewById(R.id.layout_saving);

		filterLayout = findViewById(R.id.layout_filter);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.iv_filter_close).setOnClickListener(this);
		findViewById(R.id.retback).setOnClickListener(this);
		findViewById(R.id.control).setOnClickListener(this);

		playingPanel = (LinearLayout)findViewById(R.id.playing);
		playingPanel.setVisibility(View.GONE);

		saveProgressBar = (ProgressBar) findViewById(R.id.progress);
		saveStatus = (TextView)findViewById(R.id.savestatus);

		// The button starts selected to match playing = true; setPlaying keeps the two in
		// step.
		controlButton = (ImageView)findViewById(R.id.control);
		controlButton.setOnClickListener(this);
		controlButton.setSelected(true);

		filterView.refresh();

		progressListener = new ShareConfig.ProgressCallback() {
			@Override
			public void onProgress(float current, float total) {
				progressValue = (int)current;
				progressMax = (int)total;
				// The bar is not touched here; message 102 applies the stored values through the
				// handler.
				handler.sendEmptyMessage(102);
			}
		};
		ShareConfig.progressListener = progressListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libfilter_activity_main);
	}

	@Override
	public void onBackPressed() {
		if(saving == true) {
			ToastUtils.showToast(getApplicationContext(), R.string.savingbusy);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These static ShareConfig values outlive this screen, so currentIndex goes back to -1 and
		// shareMode to 0 for whatever reads them next.
		ShareConfig.currentIndex = -1;
		ShareConfig.shareMode = 0;
		// the view is only set up once the storage permissions are granted
		if (filterView != null) {
			filterView.release();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 1 is the storage request from checkPermissionsAndInit. One denied permission closes
		// the screen; only when all are granted does setup run.
		switch (requestCode) {
			case 1: {
				// An empty grantResults array leaves this flag false, so setup runs; any single
				// entry that is not granted sets it.
				boolean hasPermissionDismiss = false;
				int length = grantResults.length;
				int result = length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
				for (int i = 0; i < length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						hasPermissionDismiss = true;
					}
				}
				if (hasPermissionDismiss) {
					Toast.makeText(this,"you refused the camera function",Toast.LENGTH_SHORT).show();
					finish();
				} else {
					initViews();
				}
				break;
			}
		}
	}



	public void checkPermissionsAndInit() {
		// Above API 21 both storage permissions must be held before setup, or request code 1 is
		// sent and onRequestPermissionsResult continues. At API 21 and below setup runs directly.
		if (Build.VERSION.SDK_INT > 21) {
			String[] mPermissionList = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE};
			int per1 = ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int per2 = ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
			if (per1 == PackageManager.PERMISSION_GRANTED && per2 == PackageManager.PERMISSION_GRANTED) {
				initViews();
			} else {
				ActivityCompat.requestPermissions(this, mPermissionList, 1);
			}
		}else {
			initViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Setup runs once. Later resumes restart the preview that onPause suspended; its surface
		// is made again and its player starts playing.
		if (filterView == null) {
			checkPermissionsAndInit();
		} else {
			filterView.onResume();
			playing = true;
			controlButton.setSelected(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// filterView stays null until setup, for example while the permission request is showing,
		// so suspend is skipped then.
		if (filterView != null) {
			filterView.suspend();
		}
	}

	/**
	 * Calls the view first, then records the state and updates the button, so the flag and the
	 * button agree after the call.
	 */
	private void setPlaying(boolean play)
	{
		if(play) {
			filterView.play();
		}
		else {
			filterView.pause();
		}
		playing = play;
		controlButton.setSelected(playing);
	}

	@Override
	public void onClick(View view) {
		// While saving, every click only posts message 101 for a busy toast; no button, cancel
		// included, is handled.
		if(saving == true) {
			handler.sendEmptyMessage(101);
			return;
		}

		switch (view.getId()) {
			case R.id.retback:
				finish();
				break;
			case R.id.save:
			{
				// Playback is paused first; the playing panel shows and saving is set so later
				// clicks and back presses are refused.
				if(playing)
					setPlaying(false);
				playingPanel.setVisibility(View.VISIBLE);
				saving = true;
                // With currentIndex -1 the source file goes to the share sheet as it is, with no
                // render. Otherwise the bar starts at 5, the saving overlay shows and the
                // transcode runs.
                if(ShareConfig.currentIndex == -1) {
                    shareVideo(sourcePath);
                } else {
                    saveStatus.setText(getString(R.string.saving));
                    saveProgressBar.setProgress(5);
                    savingLayout.setVisibility(View.VISIBLE);

                    renderVideo();
                }
			}
			break;
			case R.id.control:
			{
				playingPanel.setVisibility(View.GONE);
				// Toggles playback: true pauses and false plays, after the playing panel is
				// hidden.
				setPlaying(playing == true ? false : true);
			}
			break;
			case R.id.cancel:
				// Cancels the transcode keyed by targetPath and hides the saving overlay.
				ShareConfig.shareHandler.cancelTranscode(targetPath);
				savingLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	/**
	 * Renders sourcePath into targetPath at targetWidth x targetHeight. onCompleted sets the bar to
	 * 100 and has the media scanner index targetPath; onScanCompleted then posts message 100.
	 */
	private void renderVideo() {
		ShareConfig.shareHandler.transcode(targetWidth, targetHeight, -1, -1, sourcePath, targetPath, false,
				new ShareConfig.ShareCallback() {
					@Override
					public void onFailed(String result, String info) {
						// Failure and cancellation only clear saving; the overlay and bar stay as
						// they were.
						saving = false;
					}

					@Override
					public void onCompleted(String error, String info) {
						saveProgressBar.setProgress(100);
						MediaInfoUtil.scanMediaFile(targetPath, LibFilterActivity.this);
					}

					@Override
					public void onStatus(String result, int percent) {
						// Statuses of 5 or less are ignored so the bar does not drop below the 5
						// set when saving began; 6 and above replace it.
						if(percent > 5)
							saveProgressBar.setProgress(percent);
					}

					@Override
					public void onCancelled(String result) {
						saving = false;
					}
				});
	}

	/**
	 * Output file for the render, set from the intent in initViews and read by the handler, the
	 * cancel button and the scanner call.
	 */
	String targetPath = null;

	/**
	 * Shows the platform chooser for path. Cancelling closes the chooser and this screen. A
	 * platform that can share gets a LocalMediaInfo built from the file's media record and
	 * ShareEditActivity opens; found or not, the chooser and screen then close. A platform that
	 * cannot share only shows a toast and leaves the chooser open.
	 */
	private void shareVideo(final String path) {
		Bundle args = new Bundle();
		args.putBoolean("isMediaVideo", true);
		args.putBoolean("isUrl", false);

		final SharePlatformChooseFragment fragment =
				(SharePlatformChooseFragment) SharePlatformChooseFragment.instantiate(getApplicationContext(),
						SharePlatformChooseFragment.class.getName(), args);
		fragment.setPlatformListener(new SharePlatformChooseFragment.PlatformChooseListener() {
			@Override
			public void onCancel() {
				fragment.dismissAllowingStateLoss();
				LibFilterActivity.this.finish();
			}

			@Override
			public void onPlatformSelected(Argument.Platform platform) {
				ShareController shareManager = new ShareController(LibFilterActivity.this, platform);
				if (shareManager.canShare()) {
					final MediaInfoUtil.FileInfo fileInfo = MediaInfoUtil.getVideoInfoByPath(getApplicationContext(), path);
					if (fileInfo != null) {
						LocalMediaInfo mediaInfo = new LocalMediaInfo();
						mediaInfo.displayName = fileInfo.displayName;
						mediaInfo.filePath = fileInfo.path;
						mediaInfo.mediaType = LocalMediaInfo.typeOfFileName(fileInfo.displayName);
						// The long literal makes the multiplication long arithmetic, so 1500
						// becomes 1500000 with no int overflow; duration is divided by 1000, and
						// dateModified is the start of the day holding dateAdded.
						mediaInfo.dateAdded = fileInfo.dateAdded*1000L;
						mediaInfo.mediaId = fileInfo.id;
						mediaInfo.size = fileInfo.size;
						mediaInfo.duration = fileInfo.duration/1000;
						mediaInfo.dimensions[0] = fileInfo.width;
						mediaInfo.dimensions[1] = fileInfo.height;
						mediaInfo.dateModified = TimeUtil.getStartOfDay(mediaInfo.dateAdded);

						Intent intent = new Intent(getApplicationContext(), ShareEditActivity.class);
						intent.putExtra("is_web", false);
						intent.putExtra("extra_platform", platform);
						intent.putExtra("extra_local", mediaInfo);
						startActivity(intent);
					} else {
						ToastUtils.showToast(getApplicationContext(), R.string.edit_fail);
						AppLogger.appendToLogFile("debug_share", "getVideoMediaInfo fail");
					}
					fragment.dismissAllowingStateLoss();
					LibFilterActivity.this.finish();
				} else {
					ToastUtils.showToast(getApplicationContext(), R.string.edit_fail);
				}
			}
		});
		fragment.showIn(LibFilterActivity.this);
	}

    @Override
    public void onScanCompleted(String s, Uri uri) {
		// The scanner calls this once targetPath is indexed; the follow-up work is posted as
		// message 100 for the handler.
		handler.sendEmptyMessage(100);
    }
}
