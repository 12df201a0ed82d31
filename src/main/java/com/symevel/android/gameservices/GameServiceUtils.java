/*
 * Groups static helpers for the game services layer: mapping the store name reported by native
 * code to a store type, rescaling bitmaps, and reading and writing byte arrays as files in the
 * app's private files directory. getFileBytes finds its file through getFileByName, so reads match
 * names ignoring case, while saveBytesToFile writes with the exact name it is given. All I/O
 * failures are printed and swallowed rather than thrown, so callers must check results themselves.
 */
package com.symevel.android.gameservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.symevel.android.tools.LogTags;
import com.galletra.androidlib.utils.XUTVarLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import opengl.scenes.NativeInterface;

public class GameServiceUtils
{

	public static String mSignatureBase64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	
	public enum ServiceAction
	{
		None,
		Login,
		Logout,
		SubmitAchievement,
		ShowAchievements,
		SaveSnapshot,
		LoadSnapshot,
		DeleteSnapshot,
		DeleteSnapshots,
		SyncGameFiles,
		ResumeTasks
	}

	public enum StoreTypes
	{
		Unknown, GooglePlay, Amazon
	}

	public static StoreTypes getCurrentStoreType()
	{
		String sStoreName = NativeInterface.GetActiveStoreName();

		// Lowercasing with Locale.US makes the match case-insensitive and independent of the
		// device locale, so "Amazon" or "GOOGLEPLAY" both map to a store type. Any other name,
		// including an empty one, gives Unknown.
		if(sStoreName.toLowerCase(Locale.US).equals("amazon"))
		{
			return StoreTypes.Amazon;
		}
		else if(sStoreName.toLowerCase(Locale.US).equals("googleplay"))
		{
			return StoreTypes.GooglePlay;
		}
		else
			return StoreTypes.Unknown;
	}

	/**
	 * Takes height before width. Each axis is scaled independently, so the aspect ratio is not
	 * kept: a 100x50 bitmap with newWidth 200 and newHeight 25 gets scale factors 2.0 and 0.5.
	 */
	public static Bitmap getResizedBitmap(Bitmap orgBitmap, int newHeight, int newWidth)
	{
        int width = orgBitmap.getWidth();
        int height = orgBitmap.getHeight();
        
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        
        return Bitmap.createBitmap(orgBitmap, 0, 0, width, height, matrix, false);
	}
	
    public static void saveBytesToFile(Context context, String filename, byte[] inbytes)
    {
        FileOutputStream fosSnapshotToSave = null;
        try
        {
            // FileOutputStream truncates an existing file at this path, so a save replaces the
            // previous contents. inbytes must be non-null, because its length is read for the log
            // line before the write.
            String filePathToSnapshot = context.getFilesDir().toString() + "/" + filename;
            fosSnapshotToSave = new FileOutputStream(filePathToSnapshot);
            XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "save snapshot data " + inbytes.length + " to " + filePathToSnapshot);
            fosSnapshotToSave.write(inbytes);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed whether or not the write failed. Errors are only printed, so
            // the caller cannot tell a failed save from a successful one.
            try
            {
                if(fosSnapshotToSave != null)
                {
                    fosSnapshotToSave.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public static byte[] getFileBytes(Context context, String filename)
    {
        byte[] out = null;
        
        RandomAccessFile f = null;
        File targetFile = getFileByName(context, filename);
        if(targetFile != null)
        {
            try 
            {
                f = new RandomAccessFile(targetFile.getAbsolutePath(), "r");
                // The buffer is sized to the whole file length cast to int and then filled by a
                // single read call.
                out = new byte[(int) f.length()];
                f.read(out);
            } 
            catch (FileNotFoundException e) 
            {
                e.printStackTrace();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            } finally {
                try 
                {
                    if(f != null)
                    {
                        f.close();
                    }
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }

        // Returns null when no matching file exists or the file cannot be opened.
        return out;
    }
    
    public static File getFileByName(Context context, String filename)
    {
        File files = new File(context.getFilesDir().toString());
        XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "getFileByName " + filename + " : " + files.listFiles());
        
        // Only regular files match, and names are compared ignoring case. The first match in
        // listing order wins, and null means nothing matched.
        for(File f : files.listFiles())
        {
            XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "search file " + filename + " => " + f.getName());
            if(f.isFile() && f.getName().equalsIgnoreCase(filename))
            {
                XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "file found: " + f.getAbsolutePath());
                return f;
            }
        }
        
        return null;
    }
}
