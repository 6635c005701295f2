/*
 * Lists the device's images and its Word, Excel, PowerPoint and PDF documents from the media store
 * in five tabs, and returns the tapped file to the caller as an activity result. onCreate shows a
 * progress dialog and starts MediaStoreRefreshThread. scanAllFiles fills the five FileInfo lists
 * and then posts CMD_SCAN_FINISHED to handler. setupTabs hands those same lists to one
 * FolderDataFragment per tab, so it must run after the scans have filled them. A selection in any
 * tab comes back through onFileSelected, which sets RESULT_OK with the file's name, path and size
 * and finishes.
 */
package com.brinetix.tvmirrorclient.httpfiles;

import app.mirror.client.upload.MediaStoreHandler;
import app.mirror.client.upload.MediaStoreRefreshThread;
import app.mirror.client.upload.MediaStoreTabListener;
import app.mirror.client.upload.filter.FileInfoUtils;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.brinetix.tvmirrorclient.R;
import com.brinetix.tvmirrorclient.httpfiles.adapter.PublicTabViewPagerAdapter;
import com.brinetix.tvmirrorclient.httpfiles.fragment.FolderDataFragment;
import com.brinetix.tvmirrorclient.httpfiles.model.FileInfo;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreActivity extends AppCompatActivity implements FolderDataFragment.OnFileSelectedListener {

    /**
     * scanAllFiles posts this to handler once all five scans are done, and onDestroy removes any
     * copy that is still pending.
     */
    public static final int CMD_SCAN_FINISHED = 1;

    public Handler handler = new MediaStoreHandler(this);

    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * setupTabs rebuilds both lists in the same order, so index i of the titles names the fragment
     * at index i.
     */
    public List<String> tabTitles = new ArrayList<>();
    public List<Fragment> fragments = new ArrayList<>();
    public ArrayList<FileInfo> imageFiles = new ArrayList<>();
    public ArrayList<FileInfo> wordFiles = new ArrayList<>();
    public ArrayList<FileInfo> excelFiles = new ArrayList<>();
    public ArrayList<FileInfo> pptFiles = new ArrayList<>();
    public ArrayList<FileInfo> pdfFiles = new ArrayList<>();

    /**
     * Shown from onCreate until setupTabs or onDestroy dismisses it; touches outside it don't
     * cancel it, so the screen stays blocked during loading.
     */
    public ProgressDialog progressDialog;

    // Entry points for the helper classes that drive this activity
    public static void initTabs(MediaStoreActivity activity) {
        activity.setupTabs();
    }

    public static ViewPager getViewPager(MediaStoreActivity activity) {
        return activity.viewPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tvc_activity_folder);
        tabLayout = this.findViewById(R.id.tl_file);
        viewPager = findViewById(R.id.vp_file);

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMessage(this.getResources().getString(R.string.tvc_file_info_loading));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The views and the dialog are assigned before the thread starts; setupTabs relies on
        // tabLayout, viewPager and progressDialog being non-null.
        new MediaStoreRefreshThread(this).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping an undelivered scan-finished message keeps handler from receiving it after
        // destruction, and dismissing the dialog keeps its window from leaking.
        handler.removeMessages(CMD_SCAN_FINISHED);
        progressDialog.dismiss();
    }

    /**
     * Runs the five queries one after another, appending to the lists, which are never cleared
     * here. Codes 1 to 4 pick Word, Excel, PowerPoint and PDF in scanDocumentType. The completion
     * message goes out only after every query has returned.
     */
    public void scanAllFiles() {
        scanImages();
        scanDocumentType(1);
        scanDocumentType(2);
        scanDocumentType(3);
        scanDocumentType(4);

        handler.sendEmptyMessage(CMD_SCAN_FINISHED);
    }

    /**
     * Queries the external image table for id, path and display name, newest modification first.
     * It builds each FileInfo from the path alone through FileInfoUtils.create; images get no size
     * filter.
     */
    public void scanImages() {
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = this.getContentResolver();
        final String KEY_ID = MediaStore.Images.Media._ID;
        final String KEY_DATA = MediaStore.Images.Media.DATA;
        final String KEY_NAME = MediaStore.Images.Media.DISPLAY_NAME;
        String []projImage = {KEY_ID, KEY_DATA, KEY_NAME};
        String orderBy = MediaStore.Images.Media.DATE_MODIFIED + "  desc";
        Cursor cursor = mContentResolver.query(mImageUri, projImage, null, null, orderBy);
        while(cursor.moveToNext()){
            String id = cursor.getString(cursor.getColumnIndex(KEY_ID));
            String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
            String image_path = cursor.getString(cursor.getColumnIndex(KEY_DATA));
            String logMsg = id +
                    " -- " +
                    name +
                    " -- " +
                    image_path;

            FileInfo info = FileInfoUtils.create(new File(image_path));
            imageFiles.add(info);
        }
        cursor.close();
    }

    /**
     * Queries the general external files table for one document kind, chosen by fileType: 1 Word,
     * 2 Excel, 3 PowerPoint, 4 PDF. It keeps only files that pass the size check and adds them to
     * the matching list.
     */
    public void scanDocumentType(int fileType) {
        String []mMediaColumns = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA
        };
        String selection  = "";
        // Each case matches the path's extension with SQL LIKE, where % stands for any prefix; for
        // example, a path ending in report.docx matches case 1 through its second pattern.
        switch(fileType) {
            case 1:
                selection += ("(_data LIKE '%.doc' or _data LIKE '%.docx')");
                break;
            case 2:
                selection += ("(_data LIKE '%.xls' or _data LIKE '%.xlsx')");
                break;
            case 3:
                selection += ("(_data LIKE '%.ppt' or _data LIKE '%.pptx')");
                break;
            case 4:
                selection += "(_data LIKE '%.pdf')";
                break;
            default:
                break;
        }

        Uri mMediaDatabaseTable = MediaStore.Files.getContentUri("external");
        final ContentResolver resolver = this.getContentResolver();
        // No sort order is given, so documents come back in the provider's default order, unlike
        // the newest-first image scan.
        Cursor cursor = resolver.query(mMediaDatabaseTable, mMediaColumns,
                selection, null, null);

        // Looked up once before the loop; the call throws if the DATA column is missing from the
        // result.
        int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        while (cursor.moveToNext()) {
            String dataPath = cursor.getString(dataIndex);

            FileInfo info = FileInfoUtils.create(new File(dataPath));
            // only files larger than 5 KB and up to 40 MB are listed
            if (info.getSize() > 5 * 1024 && info.getSize() <= 40 * 1024 * 1024) {
                switch(fileType) {
                    case 1:
                        wordFiles.add(info);
                        break;
                    case 2:
                        excelFiles.add(info);
                        break;
                    case 3:
                        pptFiles.add(info);
                        break;
                    case 4:
                        pdfFiles.add(info);
                    default:
                        break;
                }
            } else {
                String message = "igrone file:" + info.getTitle() + ", size=" + info.getSize();
            }
        }
        cursor.close();
    }

    /**
     * Builds five fragments in the fixed order image, word, xls, ppt, pdf. Each gets its list
     * under "file_data" and an "is_image" flag, which only the first sets to true, and each
     * reports selections back to this activity. The lists are replaced first, so a repeat call
     * does not add extra tabs.
     */
    private void setupTabs() {
        tabTitles = new ArrayList<>();
        fragments = new ArrayList<>();
        tabTitles.add("image");
        tabTitles.add("word");
        tabTitles.add("xls");
        tabTitles.add("ppt");
        tabTitles.add("pdf");

        FolderDataFragment imageFragment = new FolderDataFragment();
        Bundle bundleImage = new Bundle();
        bundleImage.putParcelableArrayList("file_data", imageFiles);
        bundleImage.putBoolean("is_image", true);
        imageFragment.setArguments(bundleImage);
        imageFragment.setOnFileSelectedListener(this);
        fragments.add(imageFragment);

        FolderDataFragment wordFragment = new FolderDataFragment();
        Bundle bundleWord = new Bundle();
        bundleWord.putParcelableArrayList("file_data", wordFiles);
        bundleWord.putBoolean("is_image", false);
        wordFragment.setArguments(bundleWord);
        wordFragment.setOnFileSelectedListener(this);
        fragments.add(wordFragment);

        FolderDataFragment excelFragment = new FolderDataFragment();
        Bundle bundleExcel = new Bundle();
        bundleExcel.putParcelableArrayList("file_data", excelFiles);
        bundleExcel.putBoolean("is_image", false);
        excelFragment.setArguments(bundleExcel);
        excelFragment.setOnFileSelectedListener(this);
        fragments.add(excelFragment);

        FolderDataFragment pptFragment = new FolderDataFragment();
        Bundle bundlePPT = new Bundle();
        bundlePPT.putParcelableArrayList("file_data", pptFiles);
        bundlePPT.putBoolean("is_image", false);
        pptFragment.setArguments(bundlePPT);
        pptFragment.setOnFileSelectedListener(this);
        fragments.add(pptFragment);

        FolderDataFragment pdfFragment = new FolderDataFragment();
        Bundle bundlePDF = new Bundle();
        bundlePDF.putParcelableArrayList("file_data", pdfFiles);
        bundlePDF.putBoolean("is_image", false);
        pdfFragment.setArguments(bundlePDF);
        pdfFragment.setOnFileSelectedListener(this);
        fragments.add(pdfFragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        PublicTabViewPagerAdapter viewPagerAdapter = new PublicTabViewPagerAdapter(
                fragmentManager,
                fragments,
                tabTitles
        );
        viewPager.setAdapter(viewPagerAdapter);

        // setupWithViewPager takes its tab labels from the adapter's page titles, so the adapter
        // must already be set on viewPager.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new MediaStoreTabListener(this));

        progressDialog.dismiss();
    }

    /**
     * Packs the chosen file into the result intent under Type, FileName, FilePath and FileSize.
     * setResult has to come before finish so the caller receives RESULT_OK with these extras.
     */
    private void returnFileResult(
            String fileName,
            String filePath,
            long fileSize) {
        Intent result = new Intent();
        result.putExtra("Type", "webuploadfile");
        result.putExtra("FileName", fileName);
        result.putExtra("FilePath", filePath);
        result.putExtra("FileSize", fileSize);
        this.setResult(RESULT_OK, result);
        this.finish();
    }

    @Override
    public void onFileSelected(String fileName, String filePath, long fileSize) {
        returnFileResult(fileName, filePath, fileSize);
    }
}
