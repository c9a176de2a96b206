package com.baidu.android.slot;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;

/**
 * Predefined SlotSource factories
 */
public final class SlotSources {

	/**
	 * @return Index Intent SlotSource
	 */
	public static final SlotSource createIndexSource() {
	    // Fixed values "1" to "9" with no observable.
	    return new NumberSlotSource("index_CORE");
	}

	/**
	 * Create Contact Intent SlotSource
	 * 
	 * @param context
	 * @param listening
	 *            observe the Contact Uri change or not
	 * @return Contact Intent SlotSource
	 */
	public static final ObservableSlotSource createContactSource(
	        final Context context, final boolean listening) {
		// ContactsContract exists from API level 5. Older devices get a source whose values are
		// always null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			// Throws SecurityException from the constructor if READ_CONTACTS is not granted to
			// this package.
			return new UriSlotSource(context, "name_CORE",
			        ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DISPLAY_NAME, null,
			        null, null, listening, Manifest.permission.READ_CONTACTS);
		} else {
		    return new NullSlotSource(context, "name_CORE", false);
		}
	}

	/**
	 * The storage permission is checked only when the app targets above 4 and the device runs API
	 * 16 or later. Null skips the check in UriSlotSource.
	 */
	private static final String getStoragePermission(final Context context) {
		final int version = context.getApplicationInfo().targetSdkVersion;
		return version > Build.VERSION_CODES.DONUT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
		        ? Manifest.permission.READ_EXTERNAL_STORAGE : null;
	}

	/**
	 * Create Song Intent SlotSource
	 * 
	 * @param context
	 * @param listening
	 *            observe the Song Uri change or not
	 * @return Song Intent SlotSource
	 */
	public static final ObservableSlotSource createSongSource(final Context context,
	        final boolean listening) {
    	// Only audio rows whose IS_MUSIC is not "0" are listed. This may throw SecurityException
    	// when the storage permission is denied.
    	return new UriSlotSource(context, "song_CORE",
    	        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    	        MediaStore.Audio.Media.TITLE,
    	        MediaStore.Audio.Media.IS_MUSIC + " != ? ",
    	        new String[] { "0" }, null, listening, getStoragePermission(context));
	}

	/**
	 * Create AppName Intent SlotSource
	 * 
	 * @param context
	 * @param listening
	 *            observe app name changes or not
	 * @return AppName Intent SlotSource
	 */
	public static final ObservableSlotSource createAppNameSource(
	        final Context context, final boolean listening) {
		return new AppNameSlotSource(context, "appname_CORE", listening);
	}

	/**
	 * Create Artist Intent SlotSource
	 * 
	 * @param context
	 * @param listening
	 *            observe the Artist Uri change or not
	 * @return Artist Intent SlotSource
	 */
	public static final ObservableSlotSource createArtistSource(
	        final Context context, final boolean listening) {
		// Lists artist names. This may throw SecurityException when the storage permission is
		// denied.
		return new UriSlotSource(context, "artist_CORE",
		        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
		        MediaStore.Audio.Artists.ARTIST, null, null, null, listening,
		        getStoragePermission(context));
	}

	/**
	 * Create Album Intent SlotSource
	 * 
	 * @param context
	 * @param listening
	 *            observe the Album Uri change or not
	 * @return Album Intent SlotSource
	 */
	public static final ObservableSlotSource createAlbumSource(
	        final Context context, final boolean listening) {
		return new UriSlotSource(context, "album_CORE",
		        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
		        MediaStore.Audio.Albums.ALBUM, null, null, null, listening,
		        getStoragePermission(context));
	}
}
