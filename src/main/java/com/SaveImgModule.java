/*
 * Puts images into device storage and the system gallery by several routes. insertImageToGallery
 * re-encodes a local file as PNG through MediaStore. SaveImg copies a file to the external storage
 * root with copyFile and then broadcasts a media scan. saveToAlbum downloads a URL with getBitmap
 * and writes it as JPEG under a "vgmap" folder before inserting it into MediaStore. init must run
 * first, because SaveImg and saveToAlbum use the stored activity, and pendingSave carries
 * SaveImg's arguments across a permission request.
 */
package com;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

import org.cocos2dx.javascript.AppActivity;

public class SaveImgModule {
    static public String TAG = "SaveImgModule";

    static public AppActivity activity = null;

    /**
     * Nothing else in this class assigns activity, so SaveImg and saveToAlbum depend on this call.
     */
    public static void init(AppActivity _activity){
        activity = _activity;
    }

    // 添加图片到相册
    public static boolean insertImageToGallery(String imagePath, String imageName) {
        // Returns true only when the MediaStore row is created and the PNG bytes are written. A
        // missing context, a missing file, a null Uri, a null output stream or any exception gives
        // false.
        Context context = AppActivity.getContext();
        if (context == null) {
            Log.e(TAG, "Context is null");
            return false;
        }

        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            Log.e(TAG, "Image file not exists: " + imagePath);
            return false;
        }

        try {
            // 加载图片
            FileInputStream in = new FileInputStream(imageFile);
            // decodeStream returns null for data that is not an image; compress at the write step
            // then throws, and the catch returns false.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();

            // 准备插入数据
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName); // 文件名
            values.put(MediaStore.Images.Media.DESCRIPTION, "Screenshot from game"); // 描述
            // The type is always PNG whatever the source format, matching the PNG compression used
            // below.
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png"); // 格式

            // 设置存储路径，兼容所有版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 及以上
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/MyGameScreenshots");
                // IS_PENDING 1 hides the new entry from other apps until it is reset to 0 after
                // the bytes are written.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            } else {
                // Android 9 及以下
                File pictures = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
                File appDir = new File(pictures, "MyGameScreenshots");
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                // Before Android 10 the DATA column carries the absolute path, so the folder is
                // created first to give that path a real parent.
                values.put(MediaStore.Images.Media.DATA,
                    new File(appDir, imageName).getAbsolutePath());
            }

            // 插入数据，获取Uri
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                // 写入图片数据
                OutputStream out = resolver.openOutputStream(uri);
                if (out != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    // Android 10 以上更新pending状态
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Clearing values first makes the update change only IS_PENDING and not
                        // rewrite the name, description or path.
                        values.clear();
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(uri, values, null, null);
                    }

                    Log.i(TAG, "Image inserted to gallery: " + uri.toString());
                    return true;
                }
            }
            // Reached when insert returned a null Uri or openOutputStream returned null.
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error inserting image to gallery", e);
            return false;
        }
    }

    // The save that waits for the storage permission; AppActivity runs it once that is granted.
    static public String[] pendingSave = null;

    /**
     * Copies localPath to the root of external storage as saveToName, then asks the media scanner
     * to index the copy. An existing file with that name is replaced, and the copy result is
     * returned. Without the storage permission it asks for it and returns false; the copy is
     * made when the permission is granted.
     */
    static public boolean SaveImg(String localPath, String saveToName) {
        Log.e("SaveImg", localPath + " == " + saveToName);
        // pendingSave is overwritten on each call made without the permission, so only the latest
        // request is kept for the retry.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingSave = new String[]{localPath, saveToName};
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }, Constants.REQUEST_CODE_READPHONESTATE);
            return false;
        }

        boolean copyres = false;
        try {
            File file = new File(localPath);
            // If the storage root is /storage/emulated/0 and saveToName is "a.png", the target is
            // /storage/emulated/0/a.png.
            String tempFile = Environment.getExternalStorageDirectory().getPath() + "/" + saveToName;
            Log.i("RefreshPhoto", localPath + " " + file.getAbsolutePath());
            Log.i("tempFile", tempFile);
            copyres = copyFile(file, tempFile);
            Log.i(TAG, "copyres: " + copyres + " tempFile:" + tempFile);
            // The scan broadcast is sent even when copyres is false.
            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            localIntent.setData(Uri.fromFile((new File(tempFile))));
            activity.sendBroadcast(localIntent);
        } catch (Exception ex) {
            // An exception at this point returns false even if the copy had already succeeded.
            return false;
        }
        return copyres;
    }

    /**
     * Has no result: a FileNotFoundException from insertImage is only printed, and the scan
     * broadcast for the original path is sent either way.
     */
    public static void insertImageToGallery2(String imagePath, String imageName) {
        //ContentResolver :ContentProvider的调度者，外界的程序通过ContentResolver接口可以访问ContentProvider提供的数据
        ContentResolver resolver = AppActivity.getContext().getContentResolver();

        //插入到系统图库
        try {
            MediaStore.Images.Media.insertImage(resolver, imagePath, imageName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //通知图库更新
        Uri imageUri = Uri.fromFile(new File(imagePath));  /* imagePath是图片取得地址*/
        AppActivity.getContext().sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
    }

    /**
     * Returns false for null arguments or when opening or transferring throws. Otherwise it
     * returns true, even if closing the channels fails. The channels are closed either way.
     */
    public static boolean copyFile(File src, String dstFile) {
        if (src == null || dstFile == null) {
            return false;
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        // Any existing file is deleted first so the copy starts from an empty file.
        File dst = new File(dstFile);
        // The return value of delete is ignored; a file that cannot be deleted is simply opened
        // for writing below.
        if (dst.exists()) {
            dst.delete();
        }
        try {
            dst.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();

            // One transferTo call covers the whole source size. The count it returns is not
            // checked, so the method reports true whenever no exception is thrown.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inChannel != null) inChannel.close();
                if (outChannel != null) outChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * sourcePath is downloaded as a URL through getBitmap, not read from disk. A failed download
     * returns false and writes nothing.
     */
    public static boolean saveToAlbum(String sourcePath, String saveToPath) {
        // Nothing is written when the download or the decode yields no bitmap.
        Log.e("saveToAlbum", sourcePath);
        Bitmap bitmap = getBitmap(sourcePath);
        if (bitmap == null) return false;
        // Uses the activity stored by init as the Context.
        return saveToSystemGallery(activity, bitmap, saveToPath);
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to <external root>/vgmap/saveToPath, whatever
     * extension saveToPath has. It then has insertImage add a gallery entry and broadcasts a scan.
     * A write failure returns false before the gallery step.
     */
    public static boolean saveToSystemGallery(Context context, Bitmap bmp,String saveToPath) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(),"vgmap" );
        if (!appDir.exists()) {
            // mkdir creates only this last level, and its result is ignored; if creation fails,
            // opening the stream below fails and the method returns false.
            appDir.mkdir();
        }

        File file = new File(appDir, saveToPath);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // 其次把文件插入到系统图库
        try {
            // saveToPath is also passed as the title of the gallery entry.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), saveToPath, null);
            // 最后通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Only reached when insertImage throws FileNotFoundException; the JPEG written above stays
        // on disk.
        return false;
    }

    /**
     * Same as the gallery part of the Bitmap overload, but it returns nothing, and the scan
     * broadcast goes out even when insertImage fails.
     */
    public static void saveToSystemGallery(Context context, File file,String saveToPath) {
        // 其次把文件插入到系统图库
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), saveToPath, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Returns the decoded bitmap or null. A response other than HTTP 200, any exception, or data
     * that is not an image all yield null. The read timeout is 2000 ms, no connect timeout is set,
     * and the call blocks the calling thread.
     */
    public static Bitmap getBitmap(String urlpath) {
        URL url;
        HttpURLConnection conn = null;
        Bitmap bmp = null;
        try {
            url = new URL(urlpath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(2000);
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream baos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    // The whole body is buffered in memory, at most 8192 bytes per read, before
                    // decoding; for example a 20,000-byte body needs at least three reads.
                    byte[] bt = new byte[1024 * 8];
                    int len = -1;
                    while ((len = in.read(bt)) != -1) {
                        baos.write(bt, 0, len);
                    }
                    byte[] bs = baos.toByteArray();
                    // decodeByteArray returns null when the bytes are not an image, and that null
                    // is what the method returns.
                    bmp = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                } catch (Exception e) {
                } finally {

                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // For example, a 404 is logged here and gives null without reading the body.
                Log.d(TAG, "网络连接失败----" + responseCode);
                return null;
            }
        } catch (Exception e) {
        }
        return bmp;
    }
}
