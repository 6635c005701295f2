/*
 * FileFilter that accepts a file only when File.isHidden returns false for it.
 */
package app.mirror.client.upload.filter;

import java.io.File;
import java.io.FileFilter;

public final class VisibleFileFilter implements FileFilter {
    /**--------Func--------**/
    // 定義
    @Override
    public boolean accept(File pathname) {
        return !pathname.isHidden();
    }
}
