/*
 * Defines log tag strings, each made of CatanMain's simple name plus a suffix, for example
 * "CatanMain.gui", so that logs can be filtered by area.
 */
package com.symevel.android.tools;

import com.symevel.android.catan.CatanMain;

public interface LogTags {

    public static final String TAG_STORE = CatanMain.class.getSimpleName() + ".store";

    public static final String TAG_MODEL = CatanMain.class.getSimpleName() + ".model";

    public static final String TAG_GUI = CatanMain.class.getSimpleName() + ".gui";

    public static final String TAG_SERVICES = CatanMain.class.getSimpleName() + ".services";

    public static final String TAG_TEMP = CatanMain.class.getSimpleName() + ".temp";
}
