/*
 * Robolectric tests for the media jobs: picking photos from albums with a preview, browsing images
 * from an article and from a list, picking a file under a size limit, playing a video, and
 * uploading with a cached upload token. Each test builds its inputs first. These are PNG files
 * under the mounted external storage directory, plus rows in MediaProvider, a content provider
 * registered under the "media" authority that answers the app's image queries. The test then
 * drives the real activities with clicks and synthetic touches, and idles the main looper or polls
 * with waitFor until asynchronous loads land. Results are read back from shadows of activities,
 * toasts and popups. mountStorage runs before each test and sets root, which every file helper
 * builds on.
 */
package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.browser.ImagePagerBrowserActivity;
import com.melderio.yingxia.activity.browser.PreviewSelectedImageActivity;
import com.melderio.yingxia.activity.browser.VideoPlayerActivity;
import com.melderio.yingxia.activity.info.ReadAdArticleActivity;
import com.melderio.yingxia.activity.selector.ChooseFileActivity;
import com.melderio.yingxia.activity.selector.ChooseImageActivity;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.jsinterface.ImageBrowserJSInterface;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StorageUtil;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs I1–I5: media (album picker, image browser, file picker, video player, uploads). */
public class MediaTest extends AppTest {

    /**
     * External storage directory of the mounted shadow environment; every file the tests create
     * lives under it, so it is valid only after mountStorage has run.
     */
    private File root;

    @Before
    public void mountStorage() {
        // Mounted before the directory is asked for, so the files the tests write land on storage
        // that reports itself as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
    }

    /** Plays the MediaStore: serves the image rows the test registers, newest first, by bucket on request. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so it is shared by every test in the class, and a test that reads it clears it
         * first (as I1 does); each row holds its fields in the column order of the trailing
         * comment, with date_added and _size as Long.
         */
        static final List<Object[]> ROWS = new ArrayList<>(); // _data, date_added, _size, bucket_display_name

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Column names in the same order as a row's fields, so a projected name maps straight
            // to its index in a row.
            List<String> names = Arrays.asList("_data", "date_added", "_size", "bucket_display_name");
            // Sorts a copy, newest date_added first, and leaves the registered order of ROWS
            // untouched; for example rows added at 1000, 1003 and 1002 come out as 1003, 1002,
            // 1000.
            List<Object[]> rows = new ArrayList<>(ROWS);
            rows.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : rows) {
                // Only whether a selection is given matters: its text is never parsed, and the
                // first argument is compared with the bucket name. A null selection returns every
                // row, which is how the all-images album gets filled.
                if (selection == null || row[3].equals(args[0])) {
                    Object[] out = new Object[projection.length];
                    for (int i = 0; i < out.length; i++) {
                        // Copies only the requested columns, in the order the caller asked for
                        // them, looking each one up by name.
                        out[i] = row[names.indexOf(projection[i])];
                    }
                    c.addRow(out);
                }
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** A noisy PNG (over the 10 KB the album skips below), as a camera would leave one, with its MediaStore row. */
    private File photo(String dir, String name, long dateAdded) throws Exception {
        File f = new File(root, dir + "/" + name);
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        // Seeding with dateAdded makes each photo's pixels the same on every run; random colours
        // keep PNG compression from shrinking the 80 by 60 image (14,400 bytes of raw RGB) below
        // the album's 10 KB floor.
        Random r = new Random(dateAdded);
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 60; y++) {
                img.setRGB(x, y, r.nextInt());
            }
        }
        ImageIO.write(img, "png", f);
        // The bucket is the last segment of dir, so a file in "DCIM/Camera" is listed under bucket
        // "Camera". f.length() is read after the write, so _size matches the file on disk.
        MediaProvider.ROWS.add(new Object[] {f.getAbsolutePath(), dateAdded, f.length(), new File(dir).getName()});
        return f;
    }

    /**
     * Sends a touch down and a touch up 10 ms apart at the view's centre, dispatched straight to
     * the view. With gap > 0, a second pair starts gap ms after the first, which a gesture
     * detector reads as a double tap. With gap 0, the main looper is idled 500 ms so that a
     * single-tap callback held back while waiting for a possible second tap gets to run.
     */
    private static void tap(View v, long gap) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        if (gap > 0) { // a second tap: a double tap
            v.dispatchTouchEvent(MotionEvent.obtain(t + gap, t + gap, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t + gap, t + gap + 10, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The page the pager shows (its left edge where the pager has scrolled to). */
    private static View shownPage(ViewPager pager) {
        // A pager lays its pages side by side and scrolls to the current one, so the current
        // page's left edge equals scrollX; after setCurrentItem(..., false) this holds at once,
        // with no scroll animation in between.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static String toast() {
        // Joins the latest toast's visible texts without the " | " separators that visibleTexts
        // puts between them, so a one-line message compares as plain text.
        return visibleTexts(ShadowToast.getLatestToast().getView()).replace(" | ", "");
    }

    private static void pickAlbum(int row) {
        // The album chooser opens as a popup window holding a list; I1 uses row 0 as the
        // all-images entry and row 1 as the Camera bucket.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.popup_window_view_listview);
        list.performItemClick(null, row, row);
    }

    @Test
    public void I1_chooseImagesWithPreview() throws Exception {
        // ROWS is static, so rows left by an earlier test are dropped before this one registers
        // its own.
        MediaProvider.ROWS.clear();
        // Registers MediaProvider under the "media" authority, so the chooser's image queries
        // reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File c1 = photo("DCIM/Camera", "c1.png", 1000);
        File c2 = photo("DCIM/Camera", "c2.png", 1003);
        photo("Pictures/Screenshots", "s1.png", 1002);
        // A row with a _size of 100 bytes and no file behind it. It is the newest row, yet the
        // album leaves it out as under 10 KB, so the grid shows three photos, not four.
        MediaProvider.ROWS.add(new Object[] {new File(root, "DCIM/Camera/tiny.png").getPath(), 1004L, 100L, "Camera"});

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChooseImageActivity.class).putExtra("max_num", 2);
        ChooseImageActivity choose = open(start);
        AdapterView<?> grid = view(choose, R.id.selector_choose_image_view_gridview);
        TextView album = view(choose, R.id.selector_choose_image_view_album_textview);
        TextView done = view(choose, R.id.selector_choose_image_view_done_textview);
        // Photos load asynchronously. Newest first, with tiny.png skipped, the order is c2 (1003),
        // s1 (1002), c1 (1000).
        waitFor(() -> grid.getCount() == 3);
        assertEquals("所有图片", album.getText().toString());
        assertFalse(view(choose, R.id.selector_choose_image_view_preview_textview).isEnabled()); // nothing to preview yet
        assertEquals("file://" + c2.getPath(), grid.getItemAtPosition(0));

        view(choose, R.id.selector_choose_image_view_album_choose_layout_ll).performClick();
        // The Camera bucket holds c2 and c1 only, in that order.
        pickAlbum(1);
        waitFor(() -> "Camera".equals(album.getText().toString()));
        assertEquals(2, grid.getCount());
        grid.performItemClick(null, 0, 0); // c2
        grid.performItemClick(null, 1, 1); // c1
        // With max_num 2, two picks reach the limit, shown as chosen count over maximum.
        assertEquals("完成(2/2)", done.getText().toString());
        view(choose, R.id.selector_choose_image_view_album_choose_layout_ll).performClick();
        pickAlbum(0);
        waitFor(() -> grid.getCount() == 3);
        // Back in all images the order is c2, s1, c1, so position 1 is s1: a third pick when the
        // limit is already reached.
        grid.performItemClick(null, 1, 1); // s1: over the limit
        assertEquals("选择图片已达上限", toast());

        // The preview receives the selection through the started intent; the test builds the
        // activity from that intent itself, because Robolectric only records started activities.
        view(choose, R.id.selector_choose_image_view_preview_textview).performClick();
        Intent previewIntent = nextStarted();
        ActivityController<PreviewSelectedImageActivity> previewScreen =
                Robolectric.buildActivity(PreviewSelectedImageActivity.class, previewIntent).setup();
        PreviewSelectedImageActivity preview = previewScreen.get();
        TextView title = view(preview, R.id.browser_preview_selected_image_view_title_textview);
        TextView previewDone = view(preview, R.id.browser_preview_selected_image_view_done_textview);
        CheckBox select = view(preview, R.id.browser_preview_selected_image_view_checkbox);
        ViewPager pager = view(preview, R.id.browser_preview_selected_image_view_browserpager);
        // The preview opens on the first picked photo, c2, as page 1 of 2.
        assertEquals("1/2", title.getText().toString());
        assertTrue(select.isChecked());
        select.performClick(); // drops c2
        assertEquals("完成(1/2)", previewDone.getText().toString());
        // Three clicks leave c2 unchecked, which checks that toggling back and forth keeps the
        // count right.
        select.performClick(); // rechecked
        select.performClick(); // and dropped again
        // Page 1 is c1, still chosen; going back to page 0 shows c2's box cleared, so each page
        // reads its own photo's state.
        pager.setCurrentItem(1, false);
        assertEquals("2/2", title.getText().toString());
        assertTrue(select.isChecked());
        pager.setCurrentItem(0, false);
        assertFalse(select.isChecked());
        // With the original-size option on, the label shows the total size of the photos still
        // chosen, here c1 alone.
        view(preview, R.id.browser_preview_selected_image_view_origin_checkbox).performClick();
        assertEquals("原图(总" + StorageUtil.formatFileSize(c1.length()) + ")",
                ((TextView) view(preview, R.id.browser_preview_selected_image_view_total_size_textview)).getText().toString());
        previewScreen.recreate(); // turned, say: the choices stay
        preview = previewScreen.get();
        // recreate builds a new activity with new views, so the pager and the other views are
        // looked up again on the new instance.
        pager = view(preview, R.id.browser_preview_selected_image_view_browserpager);
        assertEquals("完成(1/2)", ((TextView) view(preview, R.id.browser_preview_selected_image_view_done_textview)).getText().toString());
        assertTrue(((CheckBox) view(preview, R.id.browser_preview_selected_image_view_origin_checkbox)).isChecked());

        ImageView photo = shownPage(pager).findViewById(R.id.imageview);
        // The bitmap loads asynchronously, so the tap is sent only once a bitmap is shown.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        tap(photo, 0); // a tap on the photo closes the preview, keeping its changes
        assertTrue(preview.isFinishing());
        // Hands the preview's result back to the chooser, as the platform would on return, so the
        // chooser can take in the changes.
        shadowOf(choose).receiveResult(previewIntent, shadowOf(preview).getResultCode(),
                shadowOf(preview).getResultIntent());
        assertEquals("完成(1/2)", done.getText().toString());
        done.performClick();
        Intent result = shadowOf(choose).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        // Only c1 remains chosen and is returned as a bare path; should_origin carries the
        // original-size choice made in the preview.
        assertEquals(Arrays.asList(c1.getPath()), result.getStringArrayListExtra("choosed_images_filepath"));
        assertTrue(result.getBooleanExtra("should_origin", false));
    }

    @Test
    public void I2_imageBrowserFromAdArticle() {
        loginAs("13900000001", "读者");
        ReadAdArticleActivity article = open(new Intent(RuntimeEnvironment.getApplication(), ReadAdArticleActivity.class)
                .putExtra("id", 1L));
        ViewGroup web = view(article, R.id.info_read_adarticle_view_webview_layout_ll);
        // The web view is added to the layout asynchronously, so the test waits for it before
        // reaching the script interface registered on it under "imagelistener".
        waitFor(() -> web.getChildCount() > 0);
        ((ImageBrowserJSInterface) shadowOf((WebView) web.getChildAt(0)).getJavascriptInterface("imagelistener")).openImage(0);
        // Calling the interface as the page's script would, with image index 0, starts the
        // single-image browser, and follow gives that started activity.
        ImagePagerBrowserActivity single = follow();
        assertEquals("1/1", ((TextView) view(single, R.id.indicator_textview)).getText().toString());
        ImageView banner = single.findViewById(R.id.imageview);
        // Waits until a bitmap 160 pixels wide is shown, not just any bitmap drawable.
        waitFor(() -> banner.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 160);
        tap(banner, 0);
        assertTrue(single.isFinishing());

        // Opens three images starting at index 1; the test expects the third address to fail to
        // load.
        ImagePicker.showImages(article, new ArrayList<>(Arrays.asList("http://cdn.example/ad-banner-1.png",
                "http://cdn.example/ad-banner-2.png", "http://cdn.example/none.png")), 1);
        ImagePagerBrowserActivity browser = follow();
        TextView indicator = view(browser, R.id.indicator_textview);
        ViewPager pager = view(browser, R.id.pager);
        // The indicator counts from one, so index 1 of 3 shows 2/3.
        assertEquals("2/3", indicator.getText().toString());
        pager.setCurrentItem(2, false);
        assertEquals("3/3", indicator.getText().toString());
        View missing = shownPage(pager);
        // A failed load hides the progress bar and shows the image_fail drawable; waiting on the
        // bar makes sure the load has ended before the drawable is checked.
        waitFor(() -> missing.findViewById(R.id.loading_progressbar).getVisibility() == View.GONE);
        assertEquals(R.drawable.image_fail,
                shadowOf(((ImageView) missing.findViewById(R.id.imageview)).getDrawable()).getCreatedFromResId());
        pager.setCurrentItem(1, false);
        ImageView image = shownPage(pager).findViewById(R.id.imageview);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        float[] before = new float[9], after = new float[9];
        // The matrix is copied before the double tap, because getImageMatrix can return the view's
        // own matrix, which the zoom then changes.
        new Matrix(image.getImageMatrix()).getValues(before);
        tap(image, 100); // double tap zooms in
        image.getImageMatrix().getValues(after);
        // The double tap doubles the horizontal scale, within 0.01.
        assertEquals(2 * before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.01);
        // Idling past the single-tap delay shows that the double tap is not also taken as a single
        // tap, which would close the browser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(browser.isFinishing());
        // A lone single tap closes the browser.
        tap(image, 0);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void I3_chooseFileUpTo10MB() throws Exception {
        new File(root, "Documents").mkdirs();
        File doc = new File(root, "Documents/方案.txt");
        java.nio.file.Files.write(doc.toPath(), "需求说明".getBytes("UTF-8"));
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.zip"), "rw")) {
            // 10485761 bytes is 10 × 1024 × 1024 + 1, one byte over 10 MB; setLength makes the
            // file that large without writing any content.
            big.setLength(10485761L);
        }
        ChooseFileActivity a = open(ChooseFileActivity.class);
        ListView list = view(a, R.id.selector_choose_file_view_listview);
        TextView done = view(a, R.id.selector_choose_file_view_done_textview);
        String top = visibleTexts(list);
        // The picker opens at the storage root and lists both the folder and the large file; the
        // listed text becomes the failure message if either is missing.
        assertTrue(top, top.contains("Documents") && top.contains("big.zip"));

        // Positions are looked up by name, since the order of the listing is the picker's own.
        list.performItemClick(null, position(list, "big.zip"), 0);
        assertEquals(a.getString(R.string.temporarily_support_uploading_files_less_than_10mb), toast());
        // Choosing a file that is too large selects nothing, so done stays disabled.
        assertFalse(done.isEnabled());
        list.performItemClick(null, position(list, "Documents"), 0);
        assertTrue(((TextView) view(a, R.id.selector_choose_file_view_path_textview)).getText().toString()
                .endsWith("Documents"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // up to the root
        assertTrue(visibleTexts(list).contains("big.zip"));
        list.performItemClick(null, position(list, "Documents"), 0);
        // Opening the folder again and choosing the text file shows its name as the current
        // choice.
        list.performItemClick(null, position(list, "方案.txt"), 0);
        assertEquals("方案.txt", ((TextView) view(a, R.id.selector_choose_file_view_file_name_textview)).getText().toString());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(doc.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("file_path"));
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is a map whose file_name entry holds the shown name; the test fails
            // when no item has the name.
            if (name.equals(((HashMap<?, ?>) list.getItemAtPosition(i)).get("file_name"))) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void I4_videoPlaysAndClosesAtTheEnd() throws Exception {
        File video = new File(root, "Movies/clip.mp4");
        video.getParentFile().mkdirs();
        // An empty file is enough, because the video view only receives its URI and playback is
        // driven through the listeners below.
        video.createNewFile();
        VideoPlayerActivity a = open(new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("video_url", video.getPath()));
        VideoView v = view(a, R.id.browser_videoplayer_view_videoview);
        // The activity plays the local path as a file URI.
        assertEquals(Uri.fromFile(video).toString(), shadowOf(v).getVideoURIString());
        MediaPlayer player = new MediaPlayer(); // the system's player, prepared with the file
        // ShadowMediaPlayer needs media info for a data source before prepare; this one is 1000 ms
        // long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new MediaInfo(1000, 0));
        player.setDataSource(video.getPath());
        player.prepare();
        // Calls the activity's prepared listener with this player; the test expects that listener
        // to start playback.
        shadowOf(v).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        // Signalling the end of playback is expected to close the screen.
        shadowOf(v).getOnCompletionListener().onCompletion(player);
        assertTrue(a.isFinishing());
    }

    /** Uploads a file through QiniuUploader, waiting for its end; returns {url, progress calls (current, total)}. */
    private static Object[] upload(File f) {
        // out[0] is the result: the uploaded url on success, or a string naming the failure
        // callback, so waitFor ends either way and the string shows up in a later assertion's
        // message. out[1] collects each progress report.
        Object[] out = new Object[2];
        List<long[]> progress = new ArrayList<>();
        out[1] = progress;
        QiniuUploader.uploadFile(RuntimeEnvironment.getApplication(), AuthStorage.getUid(RuntimeEnvironment.getApplication()),
                f, "chat", new UploadCallback2() {
                    @Override
                    public void onSuccess(Object data) {
                        // The success data is a map whose url entry is the uploaded file's
                        // address.
                        out[0] = ((HashMap<?, ?>) data).get("url");
                    }

                    @Override
                    public void onProgress(File file, long current, long total) {
                        progress.add(new long[] {current, total});
                    }

                    @Override
                    public void onError(int code, String message) {
                        out[0] = "error " + message;
                    }

                    @Override
                    public void onFailure(String message) {
                        out[0] = "failure " + message;
                    }

                    @Override
                    public void onFail() {
                        out[0] = "fail";
                    }
                });
        // Waits until any result callback has run.
        waitFor(() -> out[0] != null);
        return out;
    }

    @Test
    public void I5_uploadWithTokenAndThumbnail() throws Exception {
        // loginAs returns the uid, which the upload key carries.
        long uid = loginAs("13900000005", "上传者");
        File f = photo("DCIM/Camera", "up.png", 1);
        Object[] first = upload(f);
        String url = (String) first[0];
        // The uploaded name is "chat-", the uid, 32 hexadecimal digits and the file's extension.
        assertTrue(url, url.matches("http://cdn\\.example/chat-" + uid + "-[0-9a-f]{32}\\.png"));
        @SuppressWarnings("unchecked")
        List<long[]> progress = (List<long[]>) first[1];
        // The first progress report comes before the whole file has been sent.
        assertTrue(progress.get(0)[0] < progress.get(0)[1]);
        // The last report covers the whole file, with current and total both equal to its length.
        assertEquals(f.length(), progress.get(progress.size() - 1)[0]);
        assertEquals(f.length(), progress.get(progress.size() - 1)[1]);

        Bitmap[] thumb = new Bitmap[1];
        // Loads the thumbnail address built for width 40 through the app's image loader; the
        // bitmap arrives on the listener.
        ImageLoaderUtils.loadBitmap(QiniuUploader.getThumbnailUrlWidth(url, 40), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                thumb[0] = bitmap;
            }
        });
        waitFor(() -> thumb[0] != null);
        // The test expects a bitmap 80 pixels wide, the photo's own width.
        assertEquals(80, thumb[0].getWidth());

        // The first upload left a token stored.
        String token = AuthStorage.getQiniuToken(RuntimeEnvironment.getApplication());
        assertNotNull(token);
        assertTrue(((String) upload(f)[0]).startsWith("http://cdn.example/chat-")); // the cached token serves again
        assertEquals(token, AuthStorage.getQiniuToken(RuntimeEnvironment.getApplication()));

        // The expire time is in seconds since the epoch, so one second ago makes the stored token
        // expired.
        AuthStorage.setQiniuExpireTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis() / 1000 - 1);
        assertTrue(((String) upload(f)[0]).startsWith("http://cdn.example/chat-")); // an expired token is replaced
        assertNotEquals(token, AuthStorage.getQiniuToken(RuntimeEnvironment.getApplication()));

        AuthStorage.setQiniuToken(RuntimeEnvironment.getApplication(), "revoked"); // the CDN answers "unauthorized"
        // An upload with the rejected token still ends in success, and the stored token is
        // replaced.
        String again = (String) upload(f)[0];
        assertTrue(again, again.startsWith("http://cdn.example/chat-"));
        assertNotEquals("revoked", AuthStorage.getQiniuToken(RuntimeEnvironment.getApplication()));
    }
}
