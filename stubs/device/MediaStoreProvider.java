// Stand-in for the device's media provider (authority "media"), which Robolectric lacks. Runs and
// tests register it (Robolectric.setupContentProvider(MediaStoreProvider.class, "media")). It
// keeps the audio files under external storage in SQLite with their tags read through mp3agic,
// answers queries on audio media, albums, artists, genres and a genre's members, and adds or drops
// a file on ACTION_MEDIA_SCANNER_SCAN_FILE or MediaStore.scanFile (all files again on
// ACTION_MEDIA_MOUNTED). MediaStore.scanFile answers an address for any other file too, which
// opens that file for reading or writing, as a camera app writes a picture.
package device;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private static final String UNKNOWN = "<unknown>";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table audio (_id integer primary key, _data text unique, _display_name, title, artist,"
				+ " album, genre, duration integer, artist_id integer, album_id integer, genre_id integer)");
		db.execSQL("create table keys (_id integer primary key, kind, name, unique (kind, name))");
		db.execSQL("create table files (_id integer primary key, _data text unique)");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
					scanAll();
				} else {
					scan(new File(intent.getData().getPath()));
				}
			}
		}, filter);
		scanAll();
		return true;
	}

	/** Every audio file under external storage again; rows of files now gone are dropped. */
	private void scanAll() {
		Cursor c = db.rawQuery("select _data from audio", null);
		while (c.moveToNext()) {
			scan(new File(c.getString(0)));
		}
		c.close();
		walk(Environment.getExternalStorageDirectory());
	}

	private void walk(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				walk(files[i]);
			} else {
				scan(files[i]);
			}
		}
	}

	private void scan(File file) {
		String path = file.getAbsolutePath();
		if (!file.isFile() || !path.toLowerCase().endsWith(".mp3")) {
			db.delete("audio", "_data=?", new String[] { path });
			return;
		}
		ContentValues values = new ContentValues();
		String title = file.getName().substring(0, file.getName().length() - 4);
		String artist = UNKNOWN;
		String album = UNKNOWN;
		String genre = null;
		long duration = 0;
		try {
			Mp3File mp3 = new Mp3File(file);
			duration = mp3.getLengthInMilliseconds();
			ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
			if (tag != null) {
				title = or(tag.getTitle(), title);
				artist = or(tag.getArtist(), artist);
				album = or(tag.getAlbum(), album);
				genre = tag instanceof ID3v2 ? ((ID3v2) tag).getGenreDescription() : tag.getGenreDescription();
			}
		} catch (Exception e) {
			// not an MP3 file it can read: listed by its name, without a duration
		}
		values.put("_data", path);
		values.put("_display_name", file.getName());
		values.put("title", title);
		values.put("artist", artist);
		values.put("album", album);
		values.put("genre", genre);
		values.put("duration", duration);
		values.put("artist_id", key("artist", artist));
		values.put("album_id", key("album", album));
		values.put("genre_id", genre == null ? null : key("genre", genre));
		db.insertWithOnConflict("audio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static String or(String value, String otherwise) {
		return value == null || value.trim().length() == 0 ? otherwise : value;
	}

	/** A stable id for an artist, album or genre name. */
	private long key(String kind, String name) {
		ContentValues values = new ContentValues();
		values.put("kind", kind);
		values.put("name", name);
		db.insertWithOnConflict("keys", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		Cursor c = db.rawQuery("select _id from keys where kind=? and name=?", new String[] { kind, name });
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** The table a content://media/external/audio/... or content://media/external/file/N address stands for. */
	private String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		String kind = path.size() > 2 ? path.get(2) : "";
		if (kind.equals("media")) {
			return path.size() > 3 ? "(select * from audio where _id=" + Long.parseLong(path.get(3)) + ")" : "audio";
		} else if (kind.equals("albums")) {
			return "(select album_id as _id, album, artist, count(*) as numsongs from audio group by album_id)";
		} else if (kind.equals("artists")) {
			return "(select artist_id as _id, artist, count(distinct album_id) as number_of_albums,"
					+ " count(*) as number_of_tracks from audio group by artist_id)";
		} else if (kind.equals("genres") && path.size() > 4) {
			return "(select *, _id as audio_id from audio where genre_id="
					+ Long.parseLong(path.get(3)) + ")";
		} else if (kind.equals("genres")) {
			return "(select genre_id as _id, genre as name from audio where genre_id is not null group by genre_id)";
		} else if (path.size() == 3 && path.get(1).equals("file")) {
			return "(select * from files where _id=" + Long.parseLong(path.get(2)) + ")";
		}
		throw new IllegalArgumentException("unknown media address " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table(uri));
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** MediaStore.scanFile: scans the file and answers its address, as audio if it is audio. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			scan(new File(arg));
			Cursor c = db.rawQuery("select _id from audio where _data=?", new String[] { arg });
			if (c.moveToFirst()) {
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/" + c.getLong(0)));
			} else {
				ContentValues values = new ContentValues();
				values.put("_data", arg);
				db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				c.close();
				c = db.rawQuery("select _id from files where _data=?", new String[] { arg });
				c.moveToFirst();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + c.getLong(0)));
			}
			c.close();
		}
		return out;
	}

	/** The file at a media address, opened as the mode asks. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(c.getString(0));
		c.close();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return "audio/mpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("files are added by scanning");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("files are dropped by scanning");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("tags are read by scanning");
	}
}
