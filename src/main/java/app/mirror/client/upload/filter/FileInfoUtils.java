package app.mirror.client.upload.filter;

import android.content.Context;

import com.brinetix.tvmirrorclient.R;
import com.brinetix.tvmirrorclient.httpfiles.model.FileInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds FileInfo entries and the text and icon the picker rows show for them.
 */
public final class FileInfoUtils {
    /**--------Func--------**/
    /** @return name, absolute path, length and "yyyy-MM-dd HH:mm" modified time of file */
    public static FileInfo create(File file) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified()));
        return new FileInfo(file.getName(), file.getAbsolutePath(), file.length(), time);
    }

    /** @return size in B, KB, MB or GB with one decimal above bytes, e.g. 1536 gives "1.5 KB" */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** @return the drawable for the file's kind, chosen by the path's extension */
    public static int getIconResId(Context context, String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return R.drawable.tvc_file_image;
            case "doc":
            case "docx":
                return R.drawable.tvc_file_word;
            case "xls":
            case "xlsx":
                return R.drawable.tvc_file_excel;
            case "ppt":
            case "pptx":
                return R.drawable.tvc_file_ppt;
            case "pdf":
                return R.drawable.tvc_file_pdf;
            default:
                return R.drawable.tvc_file_other;
        }
    }
}
