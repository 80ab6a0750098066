/*
 * Static helpers used across the app: building Parse access lists, writing bitmaps to a cache file
 * or to public storage, loading the meme catalogue from a raw plist and its images from assets,
 * collecting device details into a text block, reading a file into bytes and showing the bottom
 * sheet that lets the user pick how to reply. The methods share no state; those that take a
 * Context use it for resources, storage paths or starting activities.
 */
package com.cysavel.belikex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;
import com.cysavel.belikex.R;
import com.cysavel.belikex.activities.BoardActivity;
import com.cysavel.belikex.activities.Memes;
import com.cysavel.belikex.model.Meme;
import com.cysavel.belikex.shared.Shared;
import com.parse.ParseACL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {


    /**
     * Anyone may read objects saved with this ACL; write access is not granted publicly.
     */
    public static ParseACL getReadAcl() {
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        return acl;
    }

    /**
     * Public read and public write, so any client may change objects saved with this ACL.
     */
    public static ParseACL getReadWriteAcl() {
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        return acl;
    }



    /**
     * Always writes to the same cache file name, so each call overwrites the previous temp image.
     */
    public static File saveToTemp(Context context, Bitmap bitmap) {
        File imageFile = new File(context.getExternalCacheDir(), Shared.TEMP_IMAGE_NAME);
        imageFile.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality argument of 70 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
            fos.close();
        } catch (Exception e) {
            // Failures are only logged; the File is still returned, so callers cannot tell from
            // the result whether it holds a new image.
            e.printStackTrace();
        }
        return imageFile;
    }
    /**
     * Saves the bitmap as a timestamped JPEG in the public BeLikeX directory
     * and adds it to the media store.
     *
     * @param icon
     * @return the saved file, or null if it could not be created
     */
    public static File bitmapConvertToFileAndSave(Context context, Bitmap icon) {

        FileOutputStream fos = null;
        File file = null;
        try {
            // Folder named BeLikeX at the top level of shared external storage; mkdir creates just
            // that one level.
            File imageDirectory = new File(Environment.getExternalStoragePublicDirectory("BeLikeX"), "");
            if (!imageDirectory.exists())
                imageDirectory.mkdir();
            // Names are BeLikeX_ plus a 14-digit timestamp down to the second, so two saves in the
            // same second share a name and the later one replaces the earlier.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = Calendar.getInstance().getTime();
            file = new File(imageDirectory, "BeLikeX_" + df.format(now) + ".jpg");
            fos = new FileOutputStream(file);
            icon.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // The scan adds the file to the media store so galleries see it; its callback arrives
            // off the UI thread, hence runOnUiThread for the toast.
            MediaScannerConnection.scanFile(context,
                    new String[] { file.getAbsolutePath() }, null,
                    new MediaScannerConnection.MediaScannerConnectionClient() {

                        public void onMediaScannerConnected() {
                        }

                        public void onScanCompleted(String path, Uri uri) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "File saved", Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {

            }
        }
        // Non-null whenever the name was assigned, even if writing later threw.
        return file;
    }


    /**
     * Parses the raw names plist, whose root must be an array, into one Meme per entry in file
     * order.
     */
    public static ArrayList<Meme> readPlist(Context context) {
        ArrayList<Meme> memeList = null;
        try {
            memeList = new ArrayList<Meme>();
            InputStream is = context.getResources().openRawResource(R.raw.names);
            NSArray rootArray = (NSArray) PropertyListParser.parse(is);
            for (int i=0;i<rootArray.count();i++){
                memeList.add(new Meme(rootArray.objectAtIndex(i).toString()));
            }
            is.close();

        }catch (Exception ex){
            // Any failure, such as a root that is not an array, yields null rather than a partial
            // list, so callers must check for null.
            memeList = null;
        }

        return memeList;
    }


    /**
     * Loads an image from the assets memes folder, so filePath is relative to it, e.g. "a.jpg"
     * opens "memes/a.jpg"; returns null if the asset is missing or cannot be decoded.
     */
    public static Bitmap readFromAsset(Context context, String filePath) {

        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open("memes/" + filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

    public static String getDiagnosticData(Context context){

        /**
         * OS Version
         */
        String osVersion = android.os.Build.VERSION.RELEASE;

        /**
         * Model Number
         */
        String modelNumber = android.os.Build.MODEL;

        /**
         * Language
         */
        String language = Locale.getDefault().getLanguage();

        /**
         * Country
         */
        String country = context.getResources().getConfiguration().locale.getCountry();

        /**
         * Locale Display Country
         */
        String displayCountry = context.getResources().getConfiguration().locale.getDisplayCountry();


        // Defaults kept when the package lookup fails, leaving the version line empty.
        String versionName = "";
        int versionNumber = 0;
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageinfo.versionName;
            versionNumber = packageinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        // Language comes from the default locale but country from the resources configuration, so
        // the two can differ if they were set separately.
        String diagnosticData = "-----------------------------------\n" +
                "DIAGNOSTIC DATA:\n" +
                "-----------------------------------\n" +
                "Device Type: Android\n" +
                "App Name: BeLikeX\n" +
                "App Id: " + context.getPackageName() + "\n" +
                "App Version: " + versionName + "\n" +
                "OS Version: " + osVersion + "\n" +
                "Model: " + modelNumber + "\n" +
                "Language: " + language + "\n" +
                "Country: " + country +" "+displayCountry;

        return diagnosticData;

    }

    /**
     * Sizes the buffer from the file length cast to int, then fills it with one read; returns null
     * if the file cannot be opened or read.
     */
    public static byte[] getByteArrayFromFile(File fileForSharing) {
        int size = (int) fileForSharing.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(fileForSharing));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            return bytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a bottom sheet of reply sources; each choice starts an activity for result, so the
     * calling activity's onActivityResult must handle request codes 11 (meme list), 12 (image
     * picker) and 14 (board activity).
     */
    public static void promptReplyChoices(final Activity activity) {
        BottomSheet.Builder builder = new BottomSheet.Builder(activity)
                .title("Select Meme");
                builder.sheet(R.menu.reply_option_menu)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case R.id.meme_list:
                                Intent memeList = new Intent(activity, Memes.class);
                                activity.startActivityForResult(memeList, 11);
                                break;
                            case R.id.picture:
                                Intent pickImageIntent = ImagePicker.getPickImageIntent(activity);
                                activity.startActivityForResult(pickImageIntent, 12);
                                break;
                            case R.id.create_new:
                                Intent imageBoard = new Intent(activity, BoardActivity.class);
                                imageBoard.putExtra("direction", 1);
                                activity.startActivityForResult(imageBoard, 14);
                        }

                    }
                }).show();


    }



}
