package com.brinetix.tvmirrorclient.httpfiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Await.await;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetix.tvmirrorclient.R;
import com.brinetix.tvmirrorclient.TvRemoteActivity;
import com.brinetix.tvmirrorclient.TvcGlobalConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.http.util.HttpCallbacks;
import app.common.http.util.HttpUploader;
import okhttp3.Call;
import standin.TvStandIn;

/** File upload: the picker's tabs, a tapped file POSTed to the TV, and the uploader's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
	/** The media store as MediaStoreActivity queries it: image rows, and files picked by a LIKE on _data. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static and shared between the provider and the tests: tests fill it, setUp clears it,
		 * and a file's index here becomes its _id.
		 */
		static final List<File> files = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			List<String> endings = new ArrayList<>();
			// Collects the suffix of every LIKE '%…' clause in the selection; a null selection
			// yields none, so a non-image query then returns no rows.
			Matcher like = Pattern.compile("LIKE '%([^']*)'").matcher(selection == null ? "" : selection);
			while (like.find()) {
				endings.add(like.group(1));
			}
			// Image queries match on a .png name alone and ignore the selection; other queries
			// keep a file whose name ends with any collected suffix.
			boolean images = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			MatrixCursor cursor = new MatrixCursor(projection);
			for (File f : files) {
				String name = f.getName();
				if (images ? name.endsWith(".png") : endings.stream().anyMatch(name::endsWith)) {
					cursor.addRow(row(projection, f));
				}
			}
			return cursor;
		}

		/**
		 * Fills only the projected columns and leaves unknown ones null; for example, projection
		 * {"_data", "_size"} on paper.pdf gives {its path, 8192}.
		 */
		private static Object[] row(String[] projection, File f) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				switch (projection[i]) {
					// File equality is by path, so distinct names in the list give distinct ids.
					case "_id": row[i] = files.indexOf(f); break;
					case "_data": row[i] = f.getPath(); break;
					case "_display_name": row[i] = f.getName(); break;
					case "_size": row[i] = f.length(); break;
					default: break;
				}
			}
			return row;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private TvStandIn tv;

	@Before
	public void setUp() throws Exception {
		// These static fields outlive a test in the same JVM, so they are reset before the
		// activity is built.
		TvRemoteActivity.toolMode = 0;
		TvRemoteActivity.instance = null;
		MediaProvider.files.clear();
		// Registering under the media store's authority makes queries on MediaStore URIs,
		// including the images URI checked above, reach this provider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		tv = new TvStandIn("Test_TV", null, 4);
		tv.start();
	}

	@After
	public void tearDown() throws Exception {
		tv.stop();
	}

	@Test
	public void aFileTappedInThePickerIsPostedToTheTv() throws Exception {
		for (String name : new String[] {"photo.png", "notes.docx", "sheet.xlsx", "slides.pptx", "paper.pdf"}) {
			MediaProvider.files.add(file(name, 8 * 1024));
		}
		// Only paper.pdf is expected in the pdf tab later, so this smaller pdf checks that the
		// picker leaves it out.
		MediaProvider.files.add(file("tiny.pdf", 1024)); // 5 KB at least
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		TvcGlobalConfig.setIconBmpResId("BNT_FILES", R.drawable.tvc_file_other); // a caller that shows the button
		ActivityController<TvRemoteActivity> remote = Robolectric.buildActivity(TvRemoteActivity.class,
				TvRemoteActivity.createIntent(RuntimeEnvironment.getApplication(), "127.0.0.1", "TMC_test", "tv-session-1")).setup();
		View filesButton = remote.get().toolsBar.findViewById(R.id.tvc_btn_file);
		assertEquals(View.VISIBLE, filesButton.getVisibility());
		filesButton.performClick();
		ShadowActivity.IntentForResult started = shadowOf(remote.get()).getNextStartedActivityForResult();
		assertEquals(MediaStoreActivity.class.getName(), started.intent.getComponent().getClassName());

		// as Android does: the screen under the picker pauses, and stops unless the picker lets it show
		remote.pause();
		MediaStoreActivity picker = Robolectric.buildActivity(MediaStoreActivity.class, started.intent).setup().get();
		// A floating or translucent picker window keeps the remote visible, so stop is called only
		// when neither theme attribute is set.
		TypedArray window = picker.getTheme().obtainStyledAttributes(
				new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
		if (!window.getBoolean(0, false) && !window.getBoolean(1, false)) {
			remote.stop();
		}
		window.recycle();

		// one tab a kind, each listing its own files
		await("five tabs", () -> picker.tabLayout.getChildCount() == 5);
		assertFalse(picker.progressDialog.isShowing());
		String[] kinds = {"image", "word", "xls", "ppt", "pdf"};
		String[] listed = {"photo.png", "notes.docx", "sheet.xlsx", "slides.pptx", "paper.pdf"};
		ViewGroup rows = null;
		for (int i = 0; i < kinds.length; i++) {
			TextView tab = (TextView) picker.tabLayout.getChildAt(i);
			assertEquals(kinds[i], tab.getText().toString());
			tab.performClick();
			// After the loop, rows still holds the last tab's list, the pdf one, which the next
			// step taps.
			rows = shownPage(picker).findViewById(R.id.rv_doc);
			assertEquals(kinds[i], 1, rows.getChildCount());
			assertEquals(listed[i], ((TextView) rows.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
		}

		// the pdf row tapped: its name, path and size go back and the file is POSTed to the TV
		rows.getChildAt(0).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(8 * 1024, result.getLongExtra("FileSize", 0));
		// The result is delivered before resume, as Android does on return from the picker, and
		// the next check ensures the stopped remote did not finish meanwhile.
		shadowOf(remote.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
		remote.resume();
		assertFalse("the session ended under the picker", remote.get().isFinishing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(tv.waitFor("upload: paper.pdf, 8192 bytes", 10000));
		// Index 4 is paper.pdf, the fifth file added, so the stored upload must equal it byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(MediaProvider.files.get(4).toPath()),
				Files.readAllBytes(new File(tv.uploadDir(), "paper.pdf").toPath()));
		await("progress closed", () -> !progress.isShowing());

		// over 40 MB: refused before any upload
		result.putExtra("FileSize", 41L * 1024 * 1024);
		// The same result with FileSize raised to 41 × 1024 × 1024 = 42991616 bytes, over the 40
		// MB limit; the latest dialog staying the old one shows no new upload began.
		shadowOf(remote.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("The file is too large (40 MB at most)", ShadowToast.getTextOfLatestToast());
		assertEquals(progress, ShadowDialog.getLatestDialog());
		remote.pause().stop().destroy();
	}

	@Test
	public void uploaderReportsProgressThenTheAnswerOrAFailure() throws Exception {
		// 300000 bytes is large enough for more than one progress callback.
		File report = file("report.pdf", 300_000);
		Events ok = new Events();
		HttpUploader.upload("http://127.0.0.1:" + TvStandIn.UPLOAD_PORT + "/upload", report, "file",
				"application/pdf", Map.of("autoInstall", "true"), ok);
		// These checks follow upload directly, so the test expects every callback to have run by
		// the time it returns.
		assertEquals("response ok", ok.last());
		List<Float> progress = ok.progress();
		assertTrue(progress.size() > 1);
		// A TreeSet sorts and drops duplicates, so equality holds only for strictly rising values:
		// [0.3, 0.7, 1.0] passes, [0.5, 0.5, 1.0] fails.
		assertEquals(progress, new ArrayList<>(new TreeSet<>(progress))); // rising
		assertEquals(1f, progress.get(progress.size() - 1), 0f);
		assertTrue(tv.waitFor("upload: field autoInstall = true", 5000));
		assertTrue(tv.waitFor("upload: report.pdf, 300000 bytes", 5000));

		// a page the server lacks (404), then no server at all
		File small = file("small.pdf", 100);
		Events missing = new Events();
		HttpUploader.upload("http://127.0.0.1:" + TvStandIn.UPLOAD_PORT + "/nothing", small, "file",
				"application/pdf", Collections.emptyMap(), missing);
		assertEquals("failure HTTP 404", missing.last());
		tv.stop();
		Events refused = new Events();
		HttpUploader.upload("http://127.0.0.1:" + TvStandIn.UPLOAD_PORT + "/upload", small, "file",
				"application/pdf", Collections.emptyMap(), refused);
		assertTrue(refused.last().startsWith("failure"));
		// A failed upload must not also report a response.
		assertFalse(refused.events.contains("response ok") || missing.events.contains("response ok"));
	}

	private static class Events extends HttpCallbacks.ProgressCallback {
		/**
		 * Synchronized because the callbacks may run on a thread other than the test's.
		 */
		final List<Object> events = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void onFailure(Call call, Exception e) {
			events.add("failure " + e.getMessage());
		}

		@Override
		public void onProgress(float progress, long total) {
			events.add(progress);
		}

		@Override
		public void onResponse(String response) {
			events.add("response " + response);
		}

		/**
		 * Throws if no event came or if the last one is a progress Float rather than a String.
		 */
		String last() {
			return (String) events.get(events.size() - 1);
		}

		/**
		 * Keeps only the Float progress values, in arrival order.
		 */
		List<Float> progress() {
			List<Float> p = new ArrayList<>();
			for (Object e : events) {
				if (e instanceof Float) {
					p.add((Float) e);
				}
			}
			return p;
		}
	}

	/**
	 * Returns the pager's first visible child, taken as the selected tab's page, and fails the
	 * test if none is visible.
	 */
	private static View shownPage(MediaStoreActivity picker) {
		for (int i = 0; i < picker.viewPager.getChildCount(); i++) {
			if (picker.viewPager.getChildAt(i).getVisibility() == View.VISIBLE) {
				return picker.viewPager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	private static File file(String name, int size) throws Exception {
		// Written under the emulated external storage, whose path the provider reports as _data.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// The bytes depend on index and name length, so files of equal size differ and the
			// upload comparison catches a swapped file; for "paper.pdf" (9 characters), b[0] = 9
			// and b[1] = 40.
			b[i] = (byte) (i * 31 + name.length());
		}
		Files.write(f.toPath(), b);
		return f;
	}
}
