/*
 * Static helpers for file work on Android: reading and writing text, saving and center-cropping
 * bitmaps, choosing cache and file directories, measuring, deleting, copying and unzipping files,
 * and hashing strings. Two static fields remember directory paths. getDiskCacheFolder fills
 * cacheFolder once, and getDiskCachePath and getDiskCachePathForVideo append an MD5 hex name from
 * getMD5 to it, so the same URL maps to the same cache file on every call. Most methods report
 * errors through a false, null or empty return instead of throwing; the unzip methods let
 * exceptions propagate.
 */
package net.vallara.ads.common.ImageLoader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.vallara.ads.common.utils.AcbLog;

public class AcbFileUtils {
    public static final String IM_NO_SPACE_LEFT_ON_DEVICE = "IM_NO_SPACE_LEFT_ON_DEVICE";
    /**
     * Remembered cache directory path with a trailing separator; null until getDiskCacheFolder
     * first succeeds, and resetCacheFolder clears it so the choice is made again.
     */
    private static String cacheFolder;
    /**
     * Remembered files directory path; getFileFolder reuses it only while that directory still
     * exists.
     */
    private static String fileFolder;

    /**
     * Replaces any existing file (append mode off) after creating missing parent directories;
     * returns false without touching anything when the path has no parent.
     */
    public static boolean writeToFile(String filePath, byte[] content) {
        FileOutputStream fos = null;
        boolean isOK = false;
        try {
            File file = new File(filePath);
            File parentFile = file.getParentFile();
            if (parentFile == null) {
                return false;
            }
            parentFile.mkdirs();
            fos = new FileOutputStream(filePath, false);
            fos.write(content);
            fos.flush();
            fos.close();
            isOK = true;
        } catch (IOException e) {
            isOK = false;
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // On any write failure the file is deleted, so a partly written file is not left behind
        // and mistaken for complete content.
        if (!isOK) {
            new File(filePath).delete();
        }
        return isOK;
    }


    /**
     * Returns null when the file cannot be opened; otherwise returns the text from
     * readFromInputStream, which also closes the stream.
     */
    public static String readFromFile(File file) {
        InputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            if (AcbLog.isEnabled()) {
                AcbLog.d(AcbFileUtils.class.getName(), e.toString());
            }
            return null;
        }
        return readFromInputStream(fis);
    }

    public static String readFromAssets(Context context, String filePath) {
        AssetManager assets = context.getAssets();
        try {
            InputStream is = assets.open(filePath);
            return readFromInputStream(is);
        } catch (IOException e) {
            if (AcbLog.isEnabled()) {
                AcbLog.d(AcbFileUtils.class.getName(), e.toString());
            }
            return null;
        }
    }

    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n". Line
     * endings are normalized and a trailing newline is always added, and an empty stream yields
     * "". The passed stream is closed in the finally block, and null is returned on a read error.
     */
    public static String readFromInputStream(InputStream fis) {
        BufferedReader br;
        StringBuilder content = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(fis));
            String str;
            while ((str = br.readLine()) != null) {
                content.append(str).append("\n");
            }
            br.close();
            return content.toString();
        } catch (IOException e) {
            if (AcbLog.isEnabled()) {
                AcbLog.d(AcbFileUtils.class.getName(), e.toString());
            }
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Overwrites filePath and returns the result of Bitmap.compress, or false if the file cannot
     * be opened; the stream is closed in finally.
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality,
                                     String filePath) {
        // Save the new bitmap.
        FileOutputStream jpgOut = null;
        boolean result = false;
        try {
            jpgOut = new FileOutputStream(filePath);
            result = bitmap.compress(format, quality, jpgOut);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (jpgOut != null) {
                try {
                    jpgOut.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Crops the center square of the source image, scales it to squareLength and saves it as JPEG.
     */
    public static boolean createCenterSquareBitmap(String srcFilePath, String destFilePath, int squareLength) {
        Bitmap srcBitmap = BitmapFactory.decodeFile(srcFilePath);
        if (srcBitmap == null) {
            return false;
        }
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        Rect srcRect = null;
        if (srcWidth > 0 && srcHeight > 0) {
            // Trims equal amounts from both ends of the longer side; for 400x300 the cut is 50,
            // giving srcRect (50,0,350,300), a 300x300 centre square.
            if (srcWidth >= srcHeight) {
                int cutWidth = (srcWidth - srcHeight) / 2;
                srcRect = new Rect(cutWidth, 0, srcWidth - cutWidth, srcHeight);
            } else {
                int cutHeight = (srcHeight - srcWidth) / 2;
                srcRect = new Rect(0, cutHeight, srcWidth, srcHeight - cutHeight);
            }

            Paint paint = new Paint();
            int squareSide = Math.min(srcWidth, srcHeight);
            // The intermediate square is as large as the short side, so the crop is copied 1:1
            // before being scaled to squareLength and saved as JPEG at quality 70.
            Bitmap squareBitmap = Bitmap.createBitmap(squareSide, squareSide, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(squareBitmap);
            Rect dstRect = new Rect(0, 0, srcRect.width(), srcRect.height());
            canvas.drawBitmap(srcBitmap, srcRect, dstRect, paint);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(squareBitmap, squareLength, squareLength, true);
            return saveBitmap(scaledBitmap, Bitmap.CompressFormat.JPEG, 70, destFilePath);
        }

        return false;
    }

    /**
     * Returns megabytes: the byte total from the File overload divided by 1024 twice, so 3145728
     * bytes gives 3.0; an empty path gives 0.
     */
    public static float getFolderSize(String folderPath) {
        if (TextUtils.isEmpty(folderPath))
            return 0;
        return getFolderSize(new File(folderPath)) / 1024f / 1024f;
    }

    /**
     * Sums file lengths recursively in bytes, not MB; a plain file or an unreadable directory
     * makes listFiles return null and counts as 0.
     */
    public static float getFolderSize(File file) {
        float size = 0;
        File[] fileList = file.listFiles();
        if (fileList == null) {
            return size;
        }
        for (File aFileList : fileList) {
            if (aFileList.isDirectory()) {
                size = size + getFolderSize(aFileList);
            } else {
                size = size + aFileList.length();
            }
        }
        return size;
    }

    /**
     * Names the file "video." plus the URL's 32-digit MD5 inside the disk cache folder and stamps
     * its modification time with the current time; returns "" when the URL or the folder is
     * unavailable. The timestamp changes only if the file already exists.
     */
    public static String getDiskCachePathForVideo(Context context, String url) {
        if (TextUtils.isEmpty(url)) return "";
        String cacheFolderPath = getDiskCacheFolder(context);
        if (TextUtils.isEmpty(cacheFolderPath)) return "";
        String md5 = getMD5(url);
        File file = new File(cacheFolderPath + File.separator + "video." + md5);
        file.setLastModified(System.currentTimeMillis());
        return file.toString();
    }

    public static String getDiskCachePath(Context context, String url) {
        if (TextUtils.isEmpty(url)) return "";
        String cacheFolderPath = getDiskCacheFolder(context);
        if (TextUtils.isEmpty(cacheFolderPath)) return "";
        // cacheFolder always ends with a separator, so plain concatenation yields a path inside
        // the folder.
        return cacheFolderPath + getMD5(url);
    }

    /**
     * Clears the remembered folder and recomputes it at once, so later callers get the new choice.
     */
    public static void resetCacheFolder(Context context) {
        cacheFolder = null;
        getDiskCacheFolder(context);
    }

    /**
     * Uses the external cache only when storage is mounted, the directory is writable and at least
     * 10 MB is free; otherwise uses the internal cache. The choice is stored in cacheFolder, and
     * mkdirs runs again on every call. Returns null if no directory is available or anything
     * throws.
     */
    public static String getDiskCacheFolder(Context context) {
        try {
            if (cacheFolder == null) {
                File dir = null;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    dir = context.getExternalCacheDir();
                }
                if (dir == null || !dir.canWrite()) {
                    dir = null;
                }
                if (dir == null) {
                    dir = context.getCacheDir();
                    if (dir == null) {
                        return null;
                    }
                } else {
                    // getSDCardAvailMB returns -1 when it cannot measure, and -1 is below 10, so
                    // that case also falls back to the internal cache.
                    long free = getSDCardAvailMB(context);
                    if (free < 10) {
                        //10MB
                        dir = context.getCacheDir();
                        if (dir == null) {
                            return null;
                        }
                    }
                }
                cacheFolder = dir.getPath() + File.separator;
            }
            File file = new File(cacheFolder);
            file.mkdirs();
            return cacheFolder;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SD卡可用容量,单位MB
     */
    public static long getSDCardAvailMB(Context c) {
        // Returns -1 when storage is not mounted or when the query throws, for example on a null
        // external cache dir.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                File path = c.getExternalCacheDir();
                StatFs stat = new StatFs(path.getAbsoluteFile().getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                // Integer division truncates: 2500 blocks of 4096 bytes are 10,240,000 bytes, and
                // dividing by 1024 twice gives 9 MB, not 9.77.
                long SDCardAvailableMB = (availableBlocks * blockSize) / 1024 / 1024;

                return SDCardAvailableMB;
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Unlike getDiskCacheFolder, there is no fallback to internal storage and nothing is
     * remembered; returns null whenever external storage is not mounted or has no cache dir.
     */
    public static String getSDCacheFolder(Context context) {
        try {
            File dir = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = context.getExternalCacheDir();
            }
            if (dir == null) {
                return null;
            }

            return dir.getPath() + File.separator;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getNativeCacheFolder(Context context) {
        File dir = context.getCacheDir();
        if (dir == null) {
            return null;
        }
        return dir.getPath() + File.separator;
    }

    /**
     * Prefers the external files directory when storage is mounted and falls back to the internal
     * files dir. The remembered path is trusted only while it exists, so a deleted directory makes
     * a new choice.
     */
    public static String getFileFolder(Context context) {
        if (fileFolder != null && new File(fileFolder).exists()) {
            return fileFolder;
        }

        File dir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(null);
        }

        if (dir == null) {
            dir = context.getFilesDir();
            if (dir == null) {
                return null;
            }
        }
        if (!dir.exists()) {
            dir.mkdir();
        }

        fileFolder = dir.getPath() + File.separator;

        return fileFolder;
    }

    /**
     * Recursively deletes the contents and then the path itself, whether it is a file or a
     * directory; a missing path is ignored.
     */
    public static void deleteFolderFiles(String folderPath) {
        File folder = new File(folderPath);
        if (folder.exists()) {
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile())
                        files[i].delete();
                    else
                        deleteFolderFiles(files[i].getAbsolutePath());
                }
                folder.delete();
            } else {
                folder.delete();
            }
        }
    }


    /**
     * Deletes the contents recursively, then the directory itself. The return value reports only
     * the top-level delete, so a nested entry that could not be removed shows up only as false
     * here because the directory stays non-empty.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int j = 0; j < files.length; j++) {
                    if (files[j].isDirectory()) {
                        deleteDirectory(files[j]);
                    } else {
                        files[j].delete();
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Each directory is cleared in its own try block, so a failure on the internal cache does not
     * skip the external one, and a null external cache dir is absorbed by its catch.
     */
    public static void removeTempFiles(Context context) {
        try {
            deleteFolderFiles(context.getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            deleteFolderFiles(context.getExternalCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void copyFile(String s, String t) {
        copyFile(new File(s), new File(t));
    }

    /**
     * Copies through a 5 KB buffer and overwrites the target. Errors are printed and not rethrown.
     * closeQuietly in finally closes the streams when an exception skipped the normal closes.
     */
    public static void copyFile(File source, File target) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            int bytes;
            byte[] buffer = new byte[5 * 1024];
            FileInputStream in = new FileInputStream(source);
            bis = new BufferedInputStream(in);

            FileOutputStream out = new FileOutputStream(target);
            bos = new BufferedOutputStream(out);

            while ((bytes = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytes);
            }
            bos.flush();
            bis.close();
            bos.close();
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bis);
            closeQuietly(bos);
        }
    }

    /**
     * Uses the same copy loop, but the destination is the app-private file name opened through
     * Context.openFileOutput with the given mode.
     */
    public static void copyFile(String s, String name, int mode, Context context) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            int bytes;
            byte[] buffer = new byte[5 * 1024];
            FileInputStream in = new FileInputStream(new File(s));
            bis = new BufferedInputStream(in);

            FileOutputStream out = context.openFileOutput(name, mode);
            bos = new BufferedOutputStream(out);

            while ((bytes = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytes);
            }
            bos.flush();
            bis.close();
            bos.close();
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bis);
            closeQuietly(bos);
        }
    }

    /**
     * Writes to targetFolder joined with the asset path, so an asset "a/b.png" needs
     * targetFolder/a to exist already; returns false on any exception.
     */
    public static boolean copyAssetsFile(Context context, String assets, String targetFolder) {

        AssetManager am = context.getAssets();

        InputStream is = null;
        OutputStream os = null;
        try {
            is = am.open(assets);
            if (is == null) return false;
            File target = new File(targetFolder + File.separator + assets);
            os = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int count;

            while ((count = is.read(buf)) != -1) {
                os.write(buf, 0, count);
            }

            os.close();
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * Closes a stream if it is not null and ignores IOException; the finally blocks use it after a
     * normal close may already have run.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens the file and delegates to the InputStream overload, which closes the stream.
     */
    public static void unzip(String path, String targetPath) throws Exception {
        FileInputStream fis = new FileInputStream(path);

        unzip(fis, targetPath);
    }

    public static void unzipAsset(Context context, String assetTar, String targetDirPath) throws Exception {
        AssetManager as = context.getAssets();

        InputStream in = as.open(assetTar);
        unzip(in, targetDirPath);
    }

    /**
     * Reads the entries in order, and directory entry names lose their trailing slash ("img/"
     * becomes "img"). An entry whose canonical path is not strictly inside the canonical target
     * directory, such as "../x", is skipped. Exceptions propagate, and closing the zip stream in
     * finally also closes the passed stream.
     */
    public static void unzip(InputStream fis, String targetDirPath) throws Exception {
        File fileDir;
        ZipEntry entry;
        new File(targetDirPath).mkdirs();
        ZipInputStream zipIs = new ZipInputStream(fis);
        try {
            while ((entry = zipIs.getNextEntry()) != null) {
                String fileName = entry.getName();
                if (entry.isDirectory()) {
                    fileName = fileName.substring(0, fileName.length() - 1);
                    fileDir = new File(targetDirPath + File.separator + fileName);

                    File targetDir = new File(targetDirPath);
                    // Skip entries that would end up outside the target directory
                    if (fileDir.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                        fileDir.mkdirs();
                    }
                } else {
                    fileDir = new File(targetDirPath + File.separator + fileName);

                    File targetDir = new File(targetDirPath);
                    if (fileDir.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                        // createNewFile throws if the parent directory does not exist, so the
                        // parent is created first.
                        fileDir.getParentFile().mkdirs();
                        fileDir.createNewFile();
                        OutputStream out = new FileOutputStream(fileDir);
                        try {
                            int cnt = 0;
                            byte[] buf = new byte[1024];

                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // this loop copies exactly one entry's bytes.
                            while ((cnt = zipIs.read(buf)) != -1) {
                                out.write(buf, 0, cnt);
                                out.flush();
                            }
                        } finally {
                            out.close();
                        }
                    }
                }
            }
        } finally {
            zipIs.close();
        }
    }

    /**
     * Decodes the raw resource and re-encodes it as JPEG at quality 70 at targetPath. The result
     * is true once compress has run without throwing; compress's own return value is not checked.
     */
    public static boolean saveResDrawableToFile(Context context, int drawableID, String targetPath) {
        boolean result = false;

        InputStream is = context.getResources().openRawResource(drawableID);
        if (is == null) return false;
        Bitmap b = BitmapFactory.decodeStream(is);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetPath);
            b.compress(Bitmap.CompressFormat.JPEG, 70, out);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Measures the system partition from Environment.getRootDirectory, not app storage: available
     * blocks times block size, in bytes.
     */
    public static long getSystemAvailBytes() {
        StatFs fss = new StatFs(Environment.getRootDirectory().getPath());
        long blockSizes = fss.getBlockSize(), availableBlock = fss.getAvailableBlocks();
        return blockSizes * availableBlock;
    }

    /**
     * Uses the same partition, counting all blocks, so the result is the total size in bytes.
     */
    public static long getSystemTotalBytes() {
        StatFs fss = new StatFs(Environment.getRootDirectory().getPath());
        long blockSizes = fss.getBlockSize(), TotalBlocks = fss.getBlockCount();
        return blockSizes * TotalBlocks;
    }

    /**
     * Returns false without trying when the source is missing; otherwise returns the result of
     * File.renameTo.
     */
    public static boolean renameFileOrDirectory(String oldPath, String newPath) {
        File sourceFile = new File(oldPath);
        if (sourceFile.exists()) {
            File targetFile = new File(newPath);
            return sourceFile.renameTo(targetFile);
        }
        return false;
    }

    /**
     * Hashes source in the platform's default encoding and writes each digest byte as two
     * lowercase hex digits, high nibble first, so the 16 bytes give a 32-character string; byte
     * 0xA5 gives "a5". Returns null if hashing fails.
     */
    public static String getMD5(String source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(source.getBytes());
            byte[] byteArray = digest.digest();
            StringBuilder md5StrBuff = new StringBuilder();
            for (byte b : byteArray) {
                md5StrBuff.append(Integer.toHexString((b >> 4) & 0xF));
                md5StrBuff.append(Integer.toHexString((b) & 0xF));
            }
            return md5StrBuff.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
