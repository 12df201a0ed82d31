package com.galletra.androidlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Holds one process-wide instance; the package name of the first construction decides both
 * preference file names.
 */
public class XUTSharedPreferencesHelper {

    private static final String PREFERENCE_FILE_KEY = "_preferences"; //$NON-NLS-1$

    private static final String PREFERENCE_TEMP_FILE_KEY = "_uistorage";//$NON-NLS-1$

    private static final String TAG = XUTSharedPreferencesHelper.class.getSimpleName();

    // //////////////////////////////////////////////////////////////////
    // ///////////////// Static //////////////////
    // //////////////////////////////////////////////////////////////////

    private static XUTSharedPreferencesHelper mInstance = null;

    private String mMainActivityPackageName;

    /**
     * Liefert die Instanz und initialisiert sie bei Bedarf mit dem übergebenen
     * Paketnamen.
     */
    public static XUTSharedPreferencesHelper getInstanceAndInitWhenNeeded(String mainPackageName) {
        if (mInstance == null) {
            // The constructor registers itself in mInstance, so the new object need not be kept
            // here.
            new XUTSharedPreferencesHelper(mainPackageName);
        }
        // If already initialised, mainPackageName is ignored and the earlier instance is returned.
        return mInstance;
    }

    /**
     * Liefert die Instanz, falls sie bereits initialisiert wurde.<br/>
     * <b>Achtung:</b> Wurde noch keine Initialisierung vorgenommen, wird <b>Null</b>
     * zurückgegeben und eine Warnung geloggt.
     */
    public static XUTSharedPreferencesHelper getInstanceIfExisting() {
        if (mInstance == null) {
            Log.w(TAG, "XUTSharedPreferencesHelper currently not initialized!");
        }
        return mInstance;
    }

    public XUTSharedPreferencesHelper(String mainPackageName) {
        this.mMainActivityPackageName = mainPackageName;
        if (mInstance == null) {
            // Only the first construction registers itself; later instances keep their own name
            // but are never handed out by the static getters.
            mInstance = this;
            Log.i(TAG, "XUTSharedPreferencesHelper initialized with " + mainPackageName);
        }
    }

    /**
     * @return Zugriff aufs Shared Preference
     */
    public final SharedPreferences getAppPreferences(Context ctx) {
        // The file name is the package name plus a suffix, e.g. "com.example.app" gives
        // "com.example.app_preferences"; MODE_PRIVATE limits it to this app.
        return ctx.getSharedPreferences(mMainActivityPackageName + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * @return Editor für SharedPreferences um die Daten zu speichern
     */
    public final SharedPreferences.Editor getAppPreferencesEditor(Context ctx) {
        // Each call returns a new editor, and its changes take effect only after its own commit or
        // apply.
        return this.getAppPreferences(ctx).edit();
    }

    /**
     * @return Temporärer Zugriff aufs Shared Preference, z.B. für UI
     */
    public final SharedPreferences getAppTempPreferences(Context ctx) {
        // This is a separate file, so clearing it leaves the main preferences untouched.
        return ctx.getSharedPreferences(mMainActivityPackageName + PREFERENCE_TEMP_FILE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * @return Editor für temporäre SharedPreferences um die Daten zu speichern
     */
    public final SharedPreferences.Editor getAppTempPreferencesEditor(Context ctx) {
        return this.getAppTempPreferences(ctx).edit();
    }

    /**
     * Leert die temporären SharedPreferences
     */
    public final void resetAppTempPreferences(Context ctx) {
        SharedPreferences.Editor editor = this.getAppTempPreferencesEditor(ctx);
        editor.clear();
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }
}
