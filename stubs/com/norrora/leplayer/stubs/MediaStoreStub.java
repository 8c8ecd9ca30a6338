// Test stand-in for the device's MediaStore ("media" authority) under Robolectric: a SQLite-backed
// ContentProvider answering the audio media, albums, genres, genre members, playlists and playlist
// members URIs this app queries and writes. MediaScannerStub fills it from real .mp3 files.
package com.norrora.leplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;

public class MediaStoreStub extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int AUDIO_MEDIA = 1;
    private static final int AUDIO_ALBUMS = 2;
    private static final int AUDIO_GENRES = 3;
    private static final int AUDIO_GENRES_ID_MEMBERS = 4;
    private static final int AUDIO_PLAYLISTS = 5;
    private static final int AUDIO_PLAYLISTS_ID = 6;
    private static final int AUDIO_PLAYLISTS_ID_MEMBERS = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "external/audio/media", AUDIO_MEDIA);
        MATCHER.addURI(AUTHORITY, "external/audio/albums", AUDIO_ALBUMS);
        MATCHER.addURI(AUTHORITY, "external/audio/genres", AUDIO_GENRES);
        MATCHER.addURI(AUTHORITY, "external/audio/genres/#/members", AUDIO_GENRES_ID_MEMBERS);
        MATCHER.addURI(AUTHORITY, "external/audio/playlists", AUDIO_PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "external/audio/playlists/#", AUDIO_PLAYLISTS_ID);
        MATCHER.addURI(AUTHORITY, "external/audio/playlists/#/members", AUDIO_PLAYLISTS_ID_MEMBERS);
    }

    private SQLiteOpenHelper helper;

    /** Registers a new, empty media store for authority "media" in the running Robolectric test. */
    public static MediaStoreStub install() {
        return Robolectric.setupContentProvider(MediaStoreStub.class, AUTHORITY);
    }

    /** The media store registered for "media", installing one if there is none yet. */
    static MediaStoreStub get(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        if (client != null) {
            ContentProvider provider = client.getLocalContentProvider();
            client.close();
            if (provider instanceof MediaStoreStub) return (MediaStoreStub) provider;
        }
        return install();
    }

    /** The backing database, written directly by the media scanner as on a device. */
    SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        // In-memory database: every installed store starts empty.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT NOT NULL UNIQUE)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT NOT NULL,"
                        + " artist_id INTEGER NOT NULL, album_art TEXT, UNIQUE (album, artist_id))");
                db.execSQL("CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY, _data TEXT NOT NULL UNIQUE,"
                        + " title TEXT, artist_id INTEGER, album_id INTEGER, track INTEGER, duration INTEGER,"
                        + " is_music INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE)");
                db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER NOT NULL,"
                        + " genre_id INTEGER NOT NULL, UNIQUE (audio_id, genre_id))");
                db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, _data TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, audio_id INTEGER NOT NULL,"
                        + " playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");

                db.execSQL("CREATE VIEW audio AS SELECT m._id AS _id, m._data AS _data, m.title AS title,"
                        + " m.artist_id AS artist_id, ar.artist AS artist, m.album_id AS album_id, al.album AS album,"
                        + " m.track AS track, m.duration AS duration, m.is_music AS is_music"
                        + " FROM audio_meta m LEFT JOIN artists ar ON ar._id = m.artist_id"
                        + " LEFT JOIN albums al ON al._id = m.album_id");
                db.execSQL("CREATE VIEW album_info AS SELECT al._id AS _id, al.album AS album,"
                        + " al.artist_id AS artist_id, ar.artist AS artist, al.album_art AS album_art"
                        + " FROM albums al LEFT JOIN artists ar ON ar._id = al.artist_id");
                // Members are joined with audio, so member queries can ask for audio columns.
                db.execSQL("CREATE VIEW audio_playlists_members AS SELECT map._id AS _id, map.audio_id AS audio_id,"
                        + " map.playlist_id AS playlist_id, map.play_order AS play_order, a._data AS _data,"
                        + " a.title AS title, a.artist_id AS artist_id, a.artist AS artist, a.album_id AS album_id,"
                        + " a.album AS album, a.track AS track, a.duration AS duration, a.is_music AS is_music"
                        + " FROM audio_playlists_map map JOIN audio a ON a._id = map.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case AUDIO_MEDIA:
                qb.setTables("audio");
                break;
            case AUDIO_ALBUMS:
                qb.setTables("album_info");
                break;
            case AUDIO_GENRES:
                qb.setTables("genres");
                break;
            case AUDIO_GENRES_ID_MEMBERS:
                // As on a device, genre members are audio rows, _id being the audio id.
                qb.setTables("audio");
                qb.appendWhere("_id IN (SELECT audio_id FROM audio_genres_map WHERE genre_id = "
                        + parentId(uri) + ")");
                break;
            case AUDIO_PLAYLISTS:
                qb.setTables("audio_playlists");
                break;
            case AUDIO_PLAYLISTS_ID:
                qb.setTables("audio_playlists");
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                qb.setTables("audio_playlists_members");
                qb.appendWhere("playlist_id = " + parentId(uri));
                if (sortOrder == null) sortOrder = "play_order";
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        return qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case AUDIO_PLAYLISTS: {
                long id = db.insertOrThrow("audio_playlists", null, values);
                return ContentUris.withAppendedId(uri, id);
            }
            case AUDIO_PLAYLISTS_ID_MEMBERS: {
                ContentValues v = new ContentValues(values);
                v.put("playlist_id", parentId(uri));
                long id = db.insertOrThrow("audio_playlists_map", null, v);
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues v : values) insert(uri, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return values.length;
    }

    /**
     * Only a single playlist's URI can be deleted in this stub; Android's media provider also
     * deletes audio rows and playlist members, where this stub throws.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case AUDIO_PLAYLISTS_ID: {
                String id = String.valueOf(ContentUris.parseId(uri));
                db.delete("audio_playlists_map", "playlist_id = ?", new String[]{id});
                return db.delete("audio_playlists", "_id = ?", new String[]{id});
            }
            default:
                throw new UnsupportedOperationException("Delete not supported on " + uri);
        }
    }

    /**
     * Any update throws in this stub, whereas Android's media provider accepts updates on its
     * audio and playlist URIs, such as renaming a playlist or changing a member's play_order.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported on " + uri);
    }

    /**
     * Returns null for every URI in this stub, while Android's media provider gives a MIME type,
     * such as vnd.android.cursor.dir/audio, for the audio URIs it knows.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The id before the last segment, e.g. 3 for .../playlists/3/members. */
    private static long parentId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }
}
