package com.obvotix.ble.mydo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowVisualizer;

/** The phone's audio engine and media library, where Robolectric's shadows fall short (AppTest applies the shadows). */
public class PhoneMedia {

	/** The Visualizer's capture limits, which Robolectric leaves unset (null and 0). */
	@Implements(Visualizer.class)
	public static class AudioEngine extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			// Smallest and largest capture sizes, 128 and 1024.
			return new int[] {128, 1024};
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			// Visualizer rates are in millihertz, so this is 20 Hz.
			return 20000;
		}
	}

	/** Robolectric's Equalizer answers a band's level (a short) with four bytes and fails: the bands start flat. */
	@Implements(Equalizer.class)
	public static class Bands extends ShadowEqualizer {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			// The parameter's first int, in native order, names what is asked; a band level gets
			// two zero bytes, a short of 0.
			if (parameter.order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_BAND_LEVEL) {
				return Optional.of(ByteBuffer.wrap(new byte[2]));
			}
			return super.getDefaultParameter(parameter);
		}
	}

	/** The media library (authority "media"): the songs and videos a test or run puts in. */
	public static class Library extends ContentProvider {
		public static final List<Object[]> songs = new ArrayList<>(); // _id, album_id, title, artist, _data, duration, is_music
		public static final List<Object[]> videos = new ArrayList<>(); // _data, title
		public static final List<Cursor> videoCursors = new ArrayList<>(); // what each video query answered

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Paths holding "/audio/" answer songs; every other path answers videos.
			boolean audio = uri.getPath().contains("/audio/");
			MatrixCursor cursor = new MatrixCursor(audio ? new String[] {"_id", "album_id", "title", "artist", "_data", "duration", "is_music"}
					: new String[] {"_data", "title"});
			// Projection, selection and sort are ignored: every query returns all the rows.
			for (Object[] row : audio ? songs : videos) {
				cursor.addRow(row);
			}
			if (!audio) {
				// Kept so a test can inspect what each video query got.
				videoCursors.add(cursor);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Read-only: nothing can be inserted, deleted or updated.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
