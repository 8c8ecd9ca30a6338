package com.norrora.leplayer.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This Class allows to load pictures from storage. If the pictures is unsuccessfully loaded,
 * it returns default picture by using rest of this methods.
 */
public class BitmapManager {

    /**
     * Using with getDefaultPicture method. Indicates that we load artist picture.
     */
    private static final int MODE_ARTIST = 0;

    /**
     * Using with getDefaultPicture method. Indicates that we load album art.
     */
    private static final int MODE_ALBUM = 1;

    /**
     * NO_OPTIMIZE is using in methods to prevent pictures from being optimized to small size.
     */
    public final static int NO_OPTIMIZE = -1;

    /**
     * PNG quality to save.
     */
    public final static int PNG_QUALITY = 80;

    /**
     * Path to saved artist picture: [internal storage]/images/[artist name]/pictures/picture.png
     */
    private static final String ARTIST_FILE_PATH = "%s/images/%s/pictures/picture.png";

    /**
     * Path to folder that containing artist pictures: [internal storage]/images/[artist name]/pictures/
     */
    private static final String ARTIST_FOLDER_PATH = "%s/images/%s/pictures/";

    /**
     * Path to saved album art: [internal storage]/images/[artist name]/albums/[album name]/[album name].png
     */
    private static final String ALBUM_FILE_PATH = "%s/images/%s/albums/%s/%s.png";

    /**
     * Path to folder that containing album pictures: [internal storage]/images/[artist name]/albums/[album name]/
     */
    private static final String ALBUM_FOLDER_PATH = "%s/images/%s/albums/%s/";


    /**
     * Loads and returns from internal storage artist picture. If the picture is unsuccessfully loaded,
     * it returns default picture.
     *
     * @param context  Context of an Application.
     * @param artist   Artist name.
     * @param full     If is true, then the full-sized picture is returning. Otherwise return size of item_main_thumb.
     * @param isRound  If is true, the picture is cropped to a circle.
     * @param optimize Optimize bitmap to this size. If is -1 - pictures will not be optimized.
     * @see #getDefaultPicture(Context, int, boolean, boolean, int)
     */
    public static Bitmap getArtistPicture(Context context, String artist, boolean full, boolean isRound, int optimize) {
        Bitmap resultBitmap = null;
        String folderPath = BitmapManager.getArtistFolderPath(context, artist);
        // The file name is picked from the two flags, so round and mini variants are cached side
        // by side in the artist folder; only picture.png is a source image, the other three are
        // derived from it.
        String path = folderPath + (full ? (isRound ? "picture_round.png" : "picture.png") : (isRound ? "picture_round_mini.png" : "picture_mini.png"));

        // A cached variant is returned as decoded, with no default fallback, so a corrupt cached
        // file yields null here.
        if (new File(path).exists())
            return BitmapTools.optimizedDecode(path, optimize);
        else {
            // The derived variant is rebuilt from picture.png, which is decoded at the requested
            // optimize size, so the cached variant keeps whatever size the first caller asked for.
            File picture = new File(folderPath + "picture.png");
            if (picture.exists())
                resultBitmap = BitmapTools.optimizedDecode(folderPath + "picture.png", optimize);

            if (isRound && resultBitmap != null) // correct corners if needed
                resultBitmap = BitmapTools.cropBitmap(resultBitmap);

            // Caching happens only when a real picture was decoded; the default picture is never
            // written under the artist's path.
            if (picture.exists() && resultBitmap != null)
                saveBitmap(resultBitmap, path); // save bitmap if it is found and loaded successful
            else
                resultBitmap = getDefaultPicture(context, MODE_ARTIST, full, isRound, optimize);
        }

        return resultBitmap;
    }

    /**
     * Loads and returns from internal storage album art. If the art is unsuccessfully loaded,
     * it returns default art.
     *
     * @param context Context of an Application.
     * @param album   Album name.
     * @param artist  Artist name.
     * @param full    If is true, then the full-sized picture is returning. Otherwise return size of item_main_thumb.
     */
    public static Bitmap getAlbumArt(Context context, String artist, String album, boolean full, int optimize) {
        Bitmap albumArt = null;
        String path = BitmapManager.getAlbumFolderPath(context, artist, album);
        File albumFile = new File(BitmapManager.getAlbumPath(context, artist, album));
        File albumFileMini = new File(path + album.replace("/", "%2F").replace(",", "%2C") + "_mini.png");
        // The parent of the album file is the album folder itself, so this creates the whole
        // images/artist/albums/album chain.
        File artFolder = albumFile.getParentFile();

        // create folder if need
        if (!artFolder.exists()) artFolder.mkdirs();

        // Only the full file is checked, yet the mini file is read when full is false; if the mini
        // save failed while the full one succeeded, this decodes null and falls through to the
        // media store lookup.
        if (albumFile.exists()) {
            albumArt = full ? BitmapTools.optimizedDecode(albumFile.getPath(), optimize) : BitmapTools.optimizedDecode(albumFileMini.getPath(), NO_OPTIMIZE);
        }

        if (albumArt == null) {
            // findAlbumArt returns an empty string rather than null when nothing matches, and new
            // File("") does not exist, so the exists check is what actually ends this branch.
            String artPath = BitmapManager.findAlbumArt(context, album);

            if (artPath != null) {
                File file = new File(artPath);
                Bitmap fullArt = file.exists() ? BitmapTools.optimizedDecode(file.getAbsolutePath(), NO_OPTIMIZE) : null;
                // A file that does not decode is passed over like a missing one.
                if (fullArt != null) {
                    // The mini art is scaled to a fixed item_main_thumb square regardless of the
                    // source aspect ratio.
                    Bitmap miniArt = Bitmap.createScaledBitmap(fullArt, context.getResources().getDimensionPixelSize(R.dimen.item_main_thumb), context.getResources().getDimensionPixelSize(R.dimen.item_main_thumb), true);
                    albumArt = full ? fullArt : miniArt;
                    // Both sizes are written asynchronously, so an immediate second call may not
                    // yet see the files and will repeat this lookup.
                    BitmapManager.saveBitmap(fullArt, albumFile.getPath());
                    BitmapManager.saveBitmap(miniArt, albumFileMini.getPath());
                }
            }
        }

        if (albumArt == null) {
            // A download is started only when the context implements APIHelper.TaskComplete; the
            // default art is still returned for this call.
            if (context instanceof APIHelper.TaskComplete) { // download album art if it is possible
                new APIHelper(context, APIHelper.MODE_ALBUM, artist, album, "en").execute();
            }
        }

        return albumArt != null ? albumArt : getDefaultPicture(context, MODE_ALBUM, full, false, optimize);
    }

    /**
     * Loads and returns from internal storage album art of current track. If the art is unsuccessfully loaded,
     * it returns default art.
     *
     * @param context Context of an Application.
     * @param track   Track, album art of which should be returned.
     * @param full    If is true, then the full-sized picture is returning. Otherwise return size of item_main_thumb.
     */
    public static Bitmap getAlbumArt(Context context, @Nullable Song track, boolean full, int optimize) {
        if (track == null)
            return getDefaultPicture(context, MODE_ALBUM, full, false, optimize);
        else
            return getAlbumArt(context, track.getArtist(), track.getAlbum(), full, optimize);
    }

    /**
     * Creates a bitmap in 1:1 proportion by joining of albums' arts of artist.
     *
     * @param context  Context of an Application.
     * @param artist   Artist.
     * @param full     If is true, then the full-sized picture is returning. Otherwise return size of item_main_thumb.
     * @param round    Round corners.
     * @param optimize Optimize bitmap to this size. If is -1 - bitmap will not be optimized.
     */
    public static Bitmap getAlbumArtMulti(Context context, Artist artist, boolean full, boolean round, int optimize) {
        // One art per album, each already falling back to the default art, so no array slot is
        // null.
        Bitmap arts[] = new Bitmap[artist.getAlbumCount()];
        for (int i = 0; i < artist.getAlbumCount(); i++)
            arts[i] = getAlbumArt(context, artist.getName(), artist.getAlbum(i).getName(), full, optimize);
        return getAlbumArtMulti(arts, round, optimize);
    }

    /**
     * Creates a bitmap in 1:1 proportion by joining of bitmaps.
     *
     * @param bitmaps  Bitmaps.
     * @param round    Round corners.
     * @param optimize Optimize bitmap to this size.
     */
    public static Bitmap getAlbumArtMulti(Bitmap[] bitmaps, boolean round, int optimize) {
        // optimize is used as a pixel size here, so NO_OPTIMIZE (-1) or 0 makes createBitmap
        // throw.
        Bitmap dstBitmap = Bitmap.createBitmap(optimize, optimize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        // Half the output side; it is both the row height and, for three or more arts, the tile
        // width. With optimize 300 each tile is 150.
        int height = optimize / 2;
        // The mask is drawn first and SRC_IN then keeps only the art pixels inside it, so the
        // rounded outline clips every tile drawn afterwards.
        int cornerRadius = round ? optimize / 6 : App.dpToPx(2);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        RectF rectF = new RectF(0f, 0f, optimize, optimize);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        if (bitmaps.length == 2) {
            Bitmap artBitmapLeft = bitmaps[0];
            Bitmap artBitmapRight = bitmaps[1];

            // The middle half of each art's height is taken so it fits a full-width, half-height
            // band, for example rows 100 to 300 of a 400-pixel art.
            Rect srcRectLeft = new Rect(0, artBitmapLeft.getHeight() / 4, artBitmapLeft.getWidth(), artBitmapLeft.getHeight() * 3 / 4);
            Rect srcRectRight = new Rect(0, artBitmapRight.getHeight() / 4, artBitmapRight.getWidth(), artBitmapRight.getHeight() * 3 / 4);
            Rect destRectTop = new Rect(0, 0, optimize, height);
            Rect destRectBottom = new Rect(0, height, optimize, optimize);

            canvas.drawBitmap(artBitmapLeft, srcRectLeft, destRectTop, paint);
            canvas.drawBitmap(artBitmapRight, srcRectRight, destRectBottom, paint);
        } else if (bitmaps.length == 3) {
            Bitmap artBitmapFirst = bitmaps[0];
            Bitmap artBitmapSecond = bitmaps[1];
            Bitmap artBitmapThird = bitmaps[2];

            Rect srcRectFirst = new Rect(0, artBitmapFirst.getHeight() / 4, artBitmapFirst.getWidth(), artBitmapFirst.getHeight() * 3 / 4);
            // A null source rect draws the whole bitmap, so the two lower tiles are squeezed into
            // their quarters without cropping.
            Rect srcRectSecond = null;
            Rect srcRectThird = null;
            Rect destRectTop = new Rect(0, 0, optimize, height);
            Rect destRectBottomLeft = new Rect(0, height, height, optimize);
            Rect destRectBottomRight = new Rect(height, height, optimize, optimize);

            canvas.drawBitmap(artBitmapFirst, srcRectFirst, destRectTop, paint);
            canvas.drawBitmap(artBitmapSecond, srcRectSecond, destRectBottomLeft, paint);
            canvas.drawBitmap(artBitmapThird, srcRectThird, destRectBottomRight, paint);
        } else {
            // One art or four and more fall through here: at most four arts go in a 2x2 grid, left
            // to right then top to bottom, and extra arts are ignored. A single art covers the
            // whole picture; an empty array leaves just the white mask.
            int side = bitmaps.length == 1 ? optimize : height;
            for (int i = 0; i < 4 && i < bitmaps.length; i++) {
                int startX = (i % 2) * height;
                int startY = (i / 2) * height;
                canvas.drawBitmap(bitmaps[i], null, new Rect(startX, startY, startX + side, startY + side), paint);
            }
        }

        return dstBitmap;
    }

    /**
     * Getting default artist picture or default album art.
     *
     * @param context  Context of an Application.
     * @param mode     Using two modes: <br>
     *                 MODE_ARTIST: return default artist picture.<br>
     *                 MODE_ALBUM: return default album art.
     * @param full     If is true, then the full-sized picture is returning. Otherwise return size of item_main_thumb.
     * @param isRound  See <a href="#getArtistPicture(android.content.Context, java.lang.String, boolean, boolean, int)">getArtistPicture</a> method.
     * @param optimize Optimize bitmap to this size. If is -1 - bitmap will not be optimized.
     */
    public static Bitmap getDefaultPicture(Context context, int mode, boolean full, boolean isRound, int optimize) {
        Bitmap resultBitmap;
        String path;
        String locPath;
        String folderPath;

        // Four cached variants, like the artist picture, chosen by the full and isRound flags.
        locPath = full ? (isRound ? "default_round.png" : "default.png") : (isRound ? "default_round_mini.png" : "default_mini.png");
        folderPath = mode == MODE_ARTIST ? "/default/" : "/album_default/";
        path = context.getFilesDir() + folderPath + locPath;

        File picture = new File(path);
        if (!picture.getParentFile().exists()) picture.getParentFile().mkdirs();

        if (!picture.exists()) {
            // The first build ignores optimize: full uses the resource's own size and mini uses
            // item_main_thumb; optimize applies only when reading the cached file later.
            int defaultSize = full ? NO_OPTIMIZE : context.getResources().getDimensionPixelSize(R.dimen.item_main_thumb);
            if (mode == MODE_ARTIST)
                resultBitmap = BitmapTools.optimizedDecode(context.getResources(), R.drawable.default_picture_full, defaultSize);
            else resultBitmap = BitmapTools.optimizedDecode(context.getResources(), R.drawable.default_music_full, defaultSize);

            // Cropping happens before saving, so the cached round file already has the circle
            // mask.
            if (isRound) resultBitmap = BitmapTools.cropBitmap(resultBitmap);
            saveBitmap(resultBitmap, path);
        } else {
            resultBitmap = BitmapTools.optimizedDecode(path, optimize);
        }

        return resultBitmap;
    }

    /**
     * Finding album art by its name and returning path to art picture.
     *
     * @param context Context of an Application.
     * @param album   Name of the album.
     * @return Path to art picture.
     */
    public static String findAlbumArt(Context context, String album) {
        String path;

        Uri albumArtUri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.AlbumColumns.ALBUM_ART
        };

        ContentResolver cr = context.getContentResolver();
        // This clause is built but never passed to the query, so every album row is scanned and
        // compared by exact name below.
        String selectionClause = MediaStore.Audio.Albums.ALBUM + " IS '" + album + "%'";
        Cursor cur = cr.query(albumArtUri, projection, null, null, null);

        path = "";
        boolean end = false;

        if (cur != null && cur.moveToFirst()) {
            do {
                String currAlbum = cur.getString(cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                // The first album whose name equals the argument wins; duplicate album names from
                // different artists return the same art path.
                if (currAlbum.equals(album)) {
                    path = cur.getString(cur.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
                    end = true;
                }
            } while (!end && cur.moveToNext());
        }

        if (cur != null) cur.close();

        // ALBUM_ART may be null in the store, so null is turned into an empty string; callers
        // never get null.
        return path != null ? path : "";
    }

    /**
     * Rounding corners of {@code bitmap}.
     *
     * @param bitmap Bitmap, which should be rounded.
     */
    public static Bitmap roundCorners(Bitmap bitmap) {
        // Uses the width as the square size, so a non-square bitmap is stretched into a square.
        return roundCorners(bitmap, bitmap.getWidth(), false);
    }

    /**
     * Rounding corners of {@code bitmap} to {@code size}.
     *
     * @param bitmap Bitmap, which should be rounded.
     * @param size   Width and height of dest bitmap.
     * @param round  Round corners.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int size, boolean round) {
        Bitmap dstBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // round selects the larger radius (a sixth of the side) and false selects a fixed 2 dp,
        // as in getAlbumArtMulti.
        int cornerRadius = round ? size / 6 : App.dpToPx(2);

        Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        RectF rectF = new RectF(0f, 0f, size, size);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, null, new Rect(0, 0, size, size), paint);

        return dstBitmap;
    }

    /**
     * Saves {@code bitmap} by the {@code path}. This method works in the separate thread. Does not guarantee
     * that the bitmap will be successfully saved by the {@code path}. The file is written under a name
     * of its own and then renamed, so no reader finds it half written.
     *
     * @param bitmap Bitmap, which should be saved.
     * @param path   Path to bitmap.
     */
    private static void saveBitmap(final Bitmap bitmap, final String path) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                File out = new File(path + "." + Thread.currentThread().getId());
                FileOutputStream fileOutStream;
                try {
                    fileOutStream = new FileOutputStream(out);
                    bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, fileOutStream);
                    fileOutStream.flush();
                    fileOutStream.close();
                    out.renameTo(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * Returning path to folder of album that containing artist and album art pictures.<br>
     * Path: [internal storage]/images/[artist name]/albums/[album name]/.
     *
     * @param context Context of an Application.
     * @param artist  Artist name.
     * @param album   Album name.
     */
    public static String getAlbumFolderPath(Context context, String artist, String album) {
        // Slash and comma are escaped so names become one path segment; "AC/DC" becomes "AC%2FDC".
        // The same replacement must be used in every path helper, or cached files are not found.
        String safeArtist = artist.replace("/", "%2F").replace(",", "%2C");
        String safeAlbum = album.replace("/", "%2F").replace(",", "%2C");

        return String.format(ALBUM_FOLDER_PATH, context.getFilesDir(), safeArtist, safeAlbum);
    }

    /**
     * Returning path to album art picture: [internal storage]/images/[artist name]/albums/[album name]/[album name].png.
     *
     * @param context Context of an Application.
     * @param artist  Artist name.
     * @param album   Album name.
     */
    public static String getAlbumPath(Context context, String artist, String album) {
        String safeArtist = artist.replace("/", "%2F").replace(",", "%2C");
        String safeAlbum = album.replace("/", "%2F").replace(",", "%2C");

        return String.format(ALBUM_FILE_PATH, context.getFilesDir(), safeArtist, safeAlbum, safeAlbum);
    }

    /**
     * Returning path to folder that containing artist pictures.<br>
     * Path: <p>[internal storage]/images/[artist name]/pictures/.
     *
     * @param context Context of an Application.
     * @param artist  Artist name.
     */
    public static String getArtistFolderPath(Context context, String artist) {
        String safeName = artist.replace("/", "%2F").replace(",", "%2C");
        return String.format(ARTIST_FOLDER_PATH, context.getFilesDir(), safeName);
    }

    /**
     * Returning path to artist picture: [internal storage]/images/[artist name]/pictures/picture.png.
     *
     * @param context Context of an Application.
     * @param artist  Artist name.
     */
    public static String getArtistPath(Context context, String artist) {
        String safeName = artist.replace("/", "%2F").replace(",", "%2C");
        return String.format(ARTIST_FILE_PATH, context.getFilesDir(), safeName);
    }

    /**
     * AsyncTask for downloading artist picture or album art by links and saving it to internal storage.
     */
    public static class AlbumArtDownloader extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // params[0] == path
            // params[1] == url
            // params[2] == path of the mini picture, params[3] == its side
            try {
                // Parameters are positional: index 0 is the target file path and index 1 is the
                // image URL; both must be Strings or the cast throws and the error is only
                // printed.
                URL url = new URL((String) params[1]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                // A response that is not an image decodes to null and nothing is saved. The mini
                // picture is a square, as getAlbumArt makes it.
                if (bitmap != null) {
                    BitmapManager.saveBitmap(bitmap, (String) params[0]);
                    BitmapManager.saveBitmap(Bitmap.createScaledBitmap(bitmap, (int) params[3], (int) params[3], true), (String) params[2]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
