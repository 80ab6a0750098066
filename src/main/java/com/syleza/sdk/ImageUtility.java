/*
 * Fetches images over HTTP, decodes them to bitmaps and keeps them in a static map so repeated
 * requests skip the network. downloadCacheImage keys entries by URL alone. downloadResizeImage
 * keys them by URL plus aspect ratio and stores the padded result, so one URL can hold several
 * entries. Both go through downloadImg, and the ratio path then calls sameResolution, which uses
 * pad to center the picture on a transparent canvas. resizeIcon fits icons into a 64 dp square
 * only on KitKat and earlier.
 */
package com.syleza.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageUtility {

    /**
     * Entries stay until clearCache swaps in a new map; nothing else removes them.
     */
    private static  HashMap<String,Bitmap> cache = new HashMap<String,Bitmap>();
    private static final String LOG_TAG = ImageUtility.class.getSimpleName();
    protected static void clearCache(){
        cache = new HashMap<String,Bitmap>();
    }
    protected static Bitmap downloadCacheImage(String src) throws IOException {
        Bitmap bmp;
        // A failed download throws before put, so nothing is cached for that URL.
        if(!cache.containsKey(src)) {
            bmp = downloadImg(src);
            cache.put(src, bmp);
        }
        else {
            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,LOG_TAG,"From cache " + src);
            bmp = cache.get(src);
        }
        return bmp;
    }

    protected static Bitmap downloadImg (String src )throws IOException {
        URL imageUrl = new URL(src);
        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
        Bitmap bmp;
        // Try-with-resources closes the stream first, then finally disconnects, even when decoding
        // throws.
        try (InputStream cached = conn.getInputStream()) {
            bmp = BitmapFactory.decodeStream(cached);
        } finally {
            conn.disconnect();
        }
        // decodeStream returns null for data it cannot decode, so callers never receive a null or
        // empty bitmap, only an IOException.
        if(bmp == null || bmp.getHeight() == 0 || bmp.getWidth() == 0)
        {
            throw new IOException("");
        }
        return bmp;
    }

    protected static Bitmap resizeIcon(Bitmap bitmap, Context context){
        Bitmap resizedBitmap;
        int minIconSize = 0;
        // On newer SDK levels the bitmap is returned as is. At a density scale of 2, 64 dp becomes
        // 128 px.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            minIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
            resizedBitmap = ImageUtility.lessResolution(bitmap, minIconSize, minIconSize);
        }
        else {
            resizedBitmap = bitmap;
        }
        return resizedBitmap;
    }

    protected static Bitmap downloadResizeImage (String src, Float aspectRatio )throws IOException {
        Bitmap bitmap;
        // The ratio's text is appended to the URL, so ratio 1.5 and ratio 2.0 for one URL get
        // separate entries.
        String key = src+aspectRatio;
        if(cache.containsKey(key))
        {
            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,LOG_TAG,"from cache " + src);
            bitmap = cache.get(key);
        }
        else {
            bitmap = downloadImg(src);
            // sameResolution returns null on error, and that null is cached under the key.
            bitmap = ImageUtility.sameResolution(bitmap, aspectRatio);
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    protected static Bitmap sameResolution(Bitmap img,float reqAspectRatio)
    {
        Bitmap newImage;
        try {
            int imgHeight = img.getHeight();
            int imgWidth = img.getWidth();
            float presentAspectRatio = (float) imgWidth / imgHeight;

            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,LOG_TAG, "Aspect ratios required: %s present: %s",reqAspectRatio,presentAspectRatio);
            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,LOG_TAG, "image width: %s height: %s", imgWidth, imgHeight);
            if(reqAspectRatio == presentAspectRatio) {
                newImage =  img;
            }
            else {
                int newWidth, newHeight;
                // The canvas only grows, so nothing is cropped. A 100x50 image at ratio 1.0 gives
                // 50 (not above 100), so the canvas is 100x100; a 100x100 image at ratio 2.0 gives
                // 200 > 100, so it becomes 200x100.
                if (imgHeight * reqAspectRatio > imgWidth) {
                    newWidth = (int) (imgHeight * reqAspectRatio);
                    newHeight = imgHeight;
                } else {
                    newWidth = imgWidth;
                    newHeight = (int) (imgWidth / reqAspectRatio);
                }
                Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,LOG_TAG, "final width: %s height: %s", newWidth, newHeight);
                newImage = ImageUtility.pad(img, newWidth, newHeight);
            }
        }
        catch (Exception e){
            // Any exception, for example from createBitmap in pad, yields null instead of
            // propagating.
            newImage=null;
        }
        return newImage;
    }

    /**
     * centers image on a transparent background image with required width and height
     */
    private static Bitmap pad(Bitmap img, int req_width, int req_height) {

        // A side already at least the requested size gets zero padding and is drawn from the edge,
        // clipped by the canvas.
        Bitmap bitmap = Bitmap.createBitmap(req_width, req_height, Bitmap.Config.ARGB_8888);

        Canvas can = new Canvas(bitmap);
        int padding_x =0,padding_y =0;
        if(img.getWidth() < req_width)
        {
            padding_x = req_width - img.getWidth();
        }
        if(img.getHeight()<req_height)
        {
            padding_y = req_height - img.getHeight();
        }
        // Integer halving: a padding of 5 puts 2 pixels before the image and 3 after.
        can.drawBitmap(img, padding_x / 2, padding_y / 2, null);
        return bitmap;
    }
    
    
    private static Bitmap lessResolution(Bitmap img, int req_width, int req_height)
    {
        Bitmap resizedImage = null;
        try {
            int imgHeight = img.getHeight();
            int imgWidth = img.getWidth();
            int resizeToHeight, resizeToWidth;
            // Keeps proportions inside the box. A 200x100 image into 128x128 takes the else
            // branch: width 128, height 100*128/200=64.
            if (imgHeight > imgWidth)
            {
                resizeToWidth = imgWidth * req_height/imgHeight;
                resizeToHeight = req_height;
                if(resizeToWidth > req_width)
                {
                    resizeToWidth = req_width;
                    resizeToHeight = imgHeight * req_width / imgWidth;
                }
            } else {
                resizeToWidth = req_width;
                resizeToHeight = imgHeight * req_width / imgWidth;
                if(resizeToHeight > req_height)
                {
                    resizeToHeight = req_height;
                    resizeToWidth = imgWidth * req_height / imgHeight;
                }
            }
            Bitmap fittedBitmap = Bitmap.createScaledBitmap(img, resizeToWidth, resizeToHeight, true);

            // These clamps prevent upscaling: a 32x16 image fitted to 128x64 is scaled back to
            // 32x16, then pad centers it at offsets 48 and 56.
            if(resizeToWidth > imgWidth) {resizeToWidth = imgWidth;}
            if(resizeToHeight > imgHeight){ resizeToHeight = imgHeight;}
            Bitmap clampedBitmap = Bitmap.createScaledBitmap(fittedBitmap, resizeToWidth, resizeToHeight, true);
            resizedImage = pad(clampedBitmap,req_width,req_height);
        }
        catch (Exception e){

        }
        // Null when any step above threw.
        return resizedImage;

    }
}
