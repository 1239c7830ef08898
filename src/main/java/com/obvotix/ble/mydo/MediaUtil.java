/*
 * Reads music entries from the device media store into Mp3Info objects and loads album art for
 * them. Art is looked up by album ID or by song ID. It is decoded in two passes: the first reads
 * the size, and the second decodes at a power-of-two reduction fitted to a small or large target.
 * When nothing decodes and the caller allows it, a default drawable rendered to a bitmap is used
 * instead.
 */
package com.obvotix.ble.mydo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaUtil {
	private static final Uri albumArtUri = Uri
			.parse("content://media/external/audio/albumart");

	/**
	 * 从媒体库读取音乐列表
	 */
	public static List<Mp3Info> getMp3Infos(Context context) {
		List<Mp3Info> mp3Infos = new ArrayList<Mp3Info>();
		// Queries all columns, only rows flagged as music, in the media store's default order.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
				MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		// A null cursor yields an empty list.
		if (cursor == null) {
			return mp3Infos;
		}
		while (cursor.moveToNext()) {
			Mp3Info mp3Info = new Mp3Info();
			mp3Info.setId(cursor.getLong(cursor
					.getColumnIndex(MediaStore.Audio.Media._ID)));
			mp3Info.setAlbumId(cursor.getLong(cursor
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
			mp3Info.setTitle(cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			mp3Info.setArtist(cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
			mp3Info.setUrl(cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.DATA)));
			mp3Info.setDuration(cursor.getLong(cursor
					.getColumnIndex(MediaStore.Audio.Media.DURATION)));
			mp3Infos.add(mp3Info);
		}
		cursor.close();
		return mp3Infos;
	}

	/**
	 * 毫秒转为 mm:ss
	 */
	public static String formatTime(long time) {
		// E.g. 125500 ms gives 125 s, shown as "02:05"; an hour or more keeps counting minutes, so
		// 6000000 ms gives "100:00".
		long sec = time / 1000;
		return String.format("%02d:%02d", sec / 60, sec % 60);
	}

	/**
	 * 默认专辑图片
	 */
	public static Bitmap getDefaultArtwork(Context context, boolean small) {
		Drawable drawable = context.getResources().getDrawable(
				small ? R.drawable.defaultalbum_small : R.drawable.defaultalbum);
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 专辑图片: 有专辑ID时从 albumart 取，否则按歌曲ID取；取不到时按 allowDefault 返回默认图片或 null
	 */
	public static Bitmap getArtwork(Context context, long song_id,
			long album_id, boolean allowDefault, boolean small) {
		Uri uri;
		if (album_id < 0) {
			uri = Uri.parse("content://media/external/audio/media/" + song_id
					+ "/albumart");
		} else {
			uri = ContentUris.withAppendedId(albumArtUri, album_id);
		}
		Bitmap bitmap = decode(context.getContentResolver(), uri, small);
		if (bitmap == null && allowDefault) {
			return getDefaultArtwork(context, small);
		}
		return bitmap;
	}

	private static Bitmap decode(ContentResolver res, Uri uri, boolean small) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image size; no pixels are decoded.
			opts.inJustDecodeBounds = true;
			InputStream in = res.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// 小图 40 像素，大图 600 像素左右
			int target = small ? 40 : 600;
			int sample = 1;
			// Halves while both sides stay at or above the target: 2400x1800 with target 600 stops
			// at sample 2, giving 1200x900.
			while (opts.outWidth / (sample * 2) >= target
					&& opts.outHeight / (sample * 2) >= target) {
				sample *= 2;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			in = res.openInputStream(uri);
			// Decodes from the stream reopened just above, since the first pass consumed the
			// original.
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// Any failure, including an absent art entry, returns null for getArtwork to handle.
			return null;
		}
	}
}
