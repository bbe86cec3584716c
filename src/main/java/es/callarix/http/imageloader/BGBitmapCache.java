package es.callarix.http.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import es.callarix.bikeandgo.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;

/**
 * Image memory cache, uses Android's support v4 library to give support for old
 * platforms.
 * 
 */
public class BGBitmapCache extends LruCache<String, Bitmap> {
    /**
     * Size of this cache in bytes.
     */
    private static final int MEMORY_CACHE_LIMIT = 4 * 1024 * 1024;

    /**
     * Creates a new memory cache with the default byte limit
     * 
     */
    public BGBitmapCache() {
        // 4 * 1024 * 1024 = 4194304 bytes. The limit is in bytes because sizeOf measures entries
        // in bytes.
        this(MEMORY_CACHE_LIMIT);
    }

    public BGBitmapCache(int maxMemory) {
        super(maxMemory);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // The bytes of pixel data. For example, a 100x50 ARGB_8888 bitmap has 400 row bytes * 50 =
        // 20000 bytes.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Every bitmap that is removed or replaced is recycled. An evicted one may still be on
        // screen, so it is left to the garbage collector.
        if (oldValue != null && !evicted)
            oldValue.recycle();
    }

    @Override
    protected Bitmap create(String key) {
        return super.create(key);
    }

    public Bitmap getBitmap(Context context, String url) {
        return getBitmap(context, url, -1, -1);
    }

    /**
     * Retrieves a bitmap from cache or fetches it to cache
     */
    public Bitmap getBitmap(Context context, String url, int w, int h) {
        // The whole lookup runs under the cache lock. Concurrent requests for the same URL
        // therefore wait, and only one of them fetches the file, but network fetches also block
        // every other lookup.
        synchronized (this) {
            Bitmap bitmap = this.get(url);
            if (bitmap == null) {
                // File not in memory cache
                // Try file cache
                File file = this.getCacheFile(context, url);
                // The disk copy is tried before the network. The requested size, -1 when none is
                // given, is passed on to the decoder.
                bitmap = Utils.getBitmapSizedFromData(file, w, h);
                if (bitmap == null) {
                    // didn't find file
                    // Fetch into cache
                    bitmap = cacheStream(url, file, w, h);

                }
                // A failed fetch is not cached, so the next request tries again.
                if (bitmap != null)
                    this.put(url, bitmap);
            }
            return bitmap;
        }
    }

    /**
     * Adds a value to cache if the url is not cached yet
     * 
     * @param url
     * @param bitmap
     */
    public void addToCache(String url, Bitmap bitmap) {
        synchronized (this) {
            if (this.get(url) == null) {
                // An existing entry is kept. Replacing it would recycle a bitmap that may still be
                // on screen.
                this.put(url, bitmap);
            }
        }
    }

    /************************* FILE CACHE PART *****************************/

    private static File getCacheDir(Context context) {
        File base = context.getCacheDir();
        File res = new File(base, "filecache");
        // The directory is created on every call. mkdirs does nothing when the directory already
        // exists.
        res.mkdirs();
        return res;
    }

    // File name is the hex MD5 of the url
    private File getCacheFile(Context context, String url) {

        try {
            final File base = getCacheDir(context);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(url.getBytes("UTF-8"));
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Each byte is masked to 0 to 255 before it is written as hex, so negative bytes
                // do not produce sign-extended strings.
                sb.append(Integer.toHexString(digest[i] & 0xFF));
            }
            String filename = sb.toString();
            return new File(base, filename);
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are always present on Java platforms, so these exceptions are wrapped
            // rather than declared.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches a bitmap from URL
     * 
     * @param url
     *            URL to fetch
     * @param filetoCache
     *            File to cache fetched image
     * @return the decoded bitmap, or null on error
     */
    private static Bitmap cacheStream(String url, File filetoCache, int w, int h) {
        InputStream input = null;
        Bitmap target = null;
        try {
            HttpEntity entity = Utils.fetch(url);
            input = entity.getContent();
            FileOutputStream output = new FileOutputStream(filetoCache);
            // The response is written to disk before it is decoded, so later misses in the memory
            // cache can be served from the file.
            Utils.CopyStream(input, output);
            entity.consumeContent();
            target = Utils.getBitmapSizedFromData(filetoCache, w, h);

        } catch (Exception e) {
            Log.d("goose", "Error con URL=" + url);
            e.printStackTrace();
        }
        return target;
    }
}
