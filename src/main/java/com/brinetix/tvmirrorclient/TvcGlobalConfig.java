/*
 * Holds process-wide appearance settings in static fields. These are custom icon resource ids
 * keyed by the string constants below, a tool panel color with a flag that records whether it was
 * set, and a search dialog title that TvMirrorClientManager reads when it builds its device list
 * dialog. Values last until replaced and are shared by every caller in the process.
 */
package com.brinetix.tvmirrorclient;

import java.util.HashMap;
import java.util.Map;

/**
 * 工具面板外观的全局配置管理
 */
public class TvcGlobalConfig {
    /**
     * 标题栏logo图标资源Id
     */
    public static final String LOGO_ICON_RES = "TVC_LOGO";
    /**
     * 清除按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_CLEAR = "BNT_CLEAR";
    /**
     * 保存按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_SAVE = "BNT_SAVE";
    /**
     * 后退按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_BACK_KEY = "BNT_BACK_KEY";
    /**
     * 自由画笔按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_PEN = "BNT_PEN";
    /**
     * 文件按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_FILES = "BNT_FILES";
    /**
     * Home按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_HOME_KEY = "BNT_HOME_KEY";
    /**
     * 音量调高按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_VOL_UP = "BNT_VOL_UP";
    /**
     * 音量调低按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_VOL_DOWN = "BNT_VOL_DOWN";
    /**
     * 擦除画笔按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_ERASE = "BNT_ERASE";
    /**
     * 隐藏按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_HIDE = "BNT_HIDE";
    /**
     * 显示按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_SHOW = "BNT_SHOW";
    /**
     * 触屏模式切换按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_TOUCH = "BNT_TOUCH";
    /**
     * 关闭按钮图标资源Id
     */
    public static final String TOOL_PANNEL_ICON_RES_CLOSE = "BNT_CLOSE";

    /**
     * Keys are meant to be the constants above, but any string is accepted.
     */
    public static Map<String, Integer> iconBmpResIdMap = new HashMap<>();
    /**
     * Opaque white in ARGB, returned until setToolPannelColor is called.
     */
    public static int toolPannelColor = 0xFFFFFFFF;
    public static boolean toolPannelColorSet = false;
    /**
     * Null leaves the device list dialog's layout title in place.
     */
    public static String searchDialogTitle = null;

    /**
     * 设置自定义按钮资源Id
     * @param keyStr 控件键描述字符串,如#LOGO_ICON_RES 或 TOOL_PANNEL_ICON_RES_XXX
     * @param resId int类型的R.id对应值
     */
    public static void setIconBmpResId(String keyStr,int resId) {
        // A second call with the same key replaces the earlier id.
        iconBmpResIdMap.put(keyStr,resId);
    }

    /**
     * 获取自定义按钮资源Id
     * @param keyStr 控件键描述字符串,如#LOGO_ICON_RES 或 TOOL_PANNEL_ICON_RES_XXX
     * @return 按钮对应的int类型的资源Id
     */
    public static int getIconBmpResId(String keyStr) {
        Integer res = iconBmpResIdMap.get(keyStr);
        // A key that was never set gives 0, which Android uses as no resource, so callers can test
        // for 0 before applying a custom icon.
        return res != null ? res : 0;
    }

    /**
     * 获取自定义资源Id映射表
     * @return 资源Id映射表
     */
    public static Map<String, Integer> getMap() {
        // Returns the live map, so changes made through it affect later lookups.
        return iconBmpResIdMap;
    }

    /**
     * 设置工具面板字体颜色
     * @param color
     */
    public static void setToolPannelColor(int color) {
        // The flag is set even when the color equals the default, so callers can tell an explicit
        // white from no choice.
        toolPannelColorSet = true;
        toolPannelColor = color;
    }

    /**
     * 获取工具面颜色
     * @return 工具面板字体颜色(Color.WHITE)
     */
    public static int getToolPannelColor() {
        return toolPannelColor;
    }

    public static boolean isToolPannelColorSet() { return toolPannelColorSet; }

    public static void setSearchDialogTitle(String title) { searchDialogTitle = title; }

    public static String getSearchDialogTitle() { return searchDialogTitle; }

    public static String getVersion() { return "V1.0.1"; }
}
