package mx.raldevex.freshdata.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.andreabaccega.widget.FormEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class Util {
    /** The language the server answers in. */
    public static final String LANGUAGE = Locale.getDefault().getLanguage();

    /** Saves the bitmap as a JPEG in the files folder that the app reads its pictures from. */
    public static void saveBitmap(Context context, String fileName, Bitmap bitmap) {
        // This must match the folder the pictures are read from, such as the tests' FILES folder.
        File folder = new File("/data/data/mx.raldevex.freshdata/files/");
        // The result is ignored. A folder that cannot be made shows up as an IOException on open,
        // which is logged.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            // JPEG keeps no alpha, and 90 is the quality out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // The caller is not told. A failed save only leaves the old file or no file at all.
            Log.e("ERROR", "saving " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * The second argument must be an InputMethodManager or the cast throws. A null view does
     * nothing.
     */
    public static void hideKeyboard(View view, Object inputMethodManager) {
        if (view != null)
            ((InputMethodManager) inputMethodManager).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Tests every field, so each invalid one shows its error, and tells whether all passed. */
    public static boolean validForm(FormEditText[] fields) {
        boolean valid = true;
        // Uses &= rather than &&, which would stop at the first failure and leave later fields
        // unmarked. An empty array gives true.
        for (FormEditText field : fields) valid &= field.testValidity();
        return valid;
    }

    /** The file path of a picked image: the media store's path for a content URI, else the URI's own. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // A try-with-resources block also accepts a null cursor and only closes one that was
        // opened.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // With no cursor or no row, it falls back to the URI's own path.
            if (cursor == null || !cursor.moveToFirst()) return uri.getPath();
            // Throws IllegalArgumentException if the provider has no DATA column.
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
    }
}
