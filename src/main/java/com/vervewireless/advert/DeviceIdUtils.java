package com.vervewireless.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class DeviceIdUtils {

	private File idFileDir;
	private File idFile;

	public DeviceIdUtils() {
		// The directory is fixed at construction and sits in shared external storage, so every app
		// using this class reads and writes the same "id" file.
		final String state = Environment.getExternalStorageDirectory().getPath();
		idFileDir = new File(state, "garrotor");
		idFile = new File(idFileDir, "id");
	}

	/**
	 * Load or create a device Id. Leaves previously saved device IDs valid, and
	 * saves a new one if none were found.
	 * The storage is done by saving the ID to app's SharedPreferences as well
	 * as saving it to external storage, to shared directory, so that
	 * different apps can send the same UID to AdServer.
	 *
	 * Both SharedPreferences and the shared directory on external storage are
	 * read. If they differ, the Id from external storage wins. If no Id is
	 * found, a new one is created.
	 */
	public String loadOrCreateDeviceId(Context context, SharedPreferences pref) {

		Logger.logDebug("Loading DeviceId from SharedPreferences and file.");

		String uidPref = pref.getString("uid", null);
		// Both stores are read on every call before deciding, so either one being cleared is
		// repaired from the other.
		String uidExternal = getDeviceIdFromExternalStorage();
		String uid;

		if (uidPref != null) {
			if (uidExternal != null) {
				if (uidPref.equals(uidExternal)) {
					uid = uidPref;
					Logger.logDebug(
							"DeviceId found in SharedPreferences and file (" +
									uid + ")."
					);
				} else {
					// Ids don't match, the one from external storage replaces
					// the one in SharedPreferences
					uid = uidExternal; // Use the one from external storage
					Logger.logDebug(
							"DeviceId found in SharedPreferences (" + uidPref +
									") but not the same as in file (" +
									uidExternal + "). Updating SharedPreferences."
					);
					// commit() writes synchronously, so the preference already holds the external
					// Id when it is returned.
					pref.edit().putString("uid", uid).commit();
				}
			} else {
				// External storage ID missing, we save it there
				uid = uidPref; // Use the one from Shared Preferences
				Logger.logDebug(
						"DeviceId found in SharedPreferences (" + uidPref +
								") but not in file. Saving it to file."
				);
				// Also repairs a file lost to a failed earlier save, for example when mkdirs
				// failed.
				saveDeviceIdToExternalStorage(uid);
			}
		} else { // No uid saved in SharedPreferences
			if (uidExternal != null) {
				// SharedPreferences missing the ID but it was saved to
				// external storage
				uid = uidExternal; // Use the one from external storage
				Logger.logDebug(
						"DeviceId not found in SharedPreferences but found in " +
								"file (" + uid + "). Updating SharedPreferences."
				);
				pref.edit().putString("uid", uid).commit();
			} else {
				Logger.logDebug("DeviceId not found.");
				// No ID found in preferences, no ID found from external storage
				// We create a new ID and save it
				String id = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				// Known non-unique ANDROID_ID values fall back to a random Id
				if (id != null && id.length() != 0 &&
						!id.equals("dead00beef")  &&
						!id.equals("9774d56d682e549c")) {
					// Gives 32 lowercase hex characters, and the same Id for the same ANDROID_ID
					// even after both stores are cleared.
					uid = MD5(id);
					Logger.logDebug("New ANDROID_ID DeviceId (" + uid + ") created.");
				} else {
					// A random UUID string is 36 characters with hyphens, so it never has the form
					// of the MD5 Id.
					uid = UUID.randomUUID().toString();
					Logger.logDebug("New random DeviceId (" + uid + ") created.");
				}
				Logger.logDebug("Updating SharedPreferences and saving it to file.");
				// Both stores get the new Id, so the next call takes the matching branch at the
				// top.
				pref.edit().putString("uid", uid).commit();
				saveDeviceIdToExternalStorage(uid);
			}
		}

		return uid;
	}

	/**
	 * Look for deviceId from external storage
	 * @return the uid or null if not found
	 */
	private String getDeviceIdFromExternalStorage(){

		if (!idFile.exists())
			return null;

		RandomAccessFile idRaf = null;

		try {
			idRaf = new RandomAccessFile(idFile, "r");

			// The whole file is the Id, with no trimming, and an existing but empty file gives an
			// empty Id, not null.
			byte[] bytes = new byte[(int) idRaf.length()];
			idRaf.readFully(bytes);
			// Decoded with the platform default charset, the same one used to encode it in
			// saveDeviceIdToExternalStorage.
			return new String(bytes);
		} catch (FileNotFoundException e) {
			Logger.logWarning("File cannot be opened.", e);
		}catch (IOException e) {
			Logger.logWarning("I/O error.", e);
		} finally {
			if (idRaf != null) {
				try {
					idRaf.close();
				} catch (IOException e) {
				}
			}
		}

		return  null;
	}

	/**
	 * Saves the Id to a file in external storage
	 */
	private void saveDeviceIdToExternalStorage(String uid){

		// Without the directory, nothing is written; the next load finds no file and saves again
		// from preferences.
		if (!idFileDir.exists() && !idFileDir.mkdirs()){
			Logger.logDebug("Cannot create directory on external storage.");
			return;
		}

		FileOutputStream out = null;

		try {
			// Opening truncates an existing file, so no bytes of an older, longer Id remain after
			// the new one.
			out = new FileOutputStream(idFile);
			out.write(uid.getBytes());

		} catch (FileNotFoundException e) {
			Logger.logWarning("File cannot be opened.", e);
		} catch (IOException e) {
			Logger.logWarning("I/O error.", e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Create MD5 hash 
	 * @param string Device ID for MD5 to be applied to
	 * @return MD5 hash
	 */
	private String MD5(String string) {
	    if (string == null)
	    	return null;
	    	    
	    MessageDigest digest;
	    
	    try {
	        digest = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	        // Turns the checked exception into an unchecked one, so callers need not declare it.
	        throw new IllegalStateException("We need md5", e);
	    }
	    
	    digest.update(string.getBytes());
	    // Signum 1 keeps the hash positive. Leading zero bytes are dropped: a digest starting 0x0a
	    // prints as "a...", 31 characters, and the loop pads it back to 32.
	    final BigInteger hash = new BigInteger(1, digest.digest());
	    String md5 = hash.toString(16);
	    
		while (md5.length() < 32)
			md5 = "0" + md5;

		return md5;
	}

	/**
	 * Check to see if a device ID is the MD5 hash of the
	 * Android ID
	 * @param context used to access Settings
	 * @param uid User ID
	 * @return True if matches Android ID MD5 hash
	 */
	public boolean isDeviceIdMD5HashOfAndroidId(Context context, String uid) {
		// A null uid returns false without reading Settings.
		if (uid == null)
			return false;

		String androidId = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID
		);

		String androidIdHash = "";

		// Hashed as loadOrCreateDeviceId hashes a new Id, so an Id created from this ANDROID_ID
		// compares equal.
		if (androidId != null && androidId.length() > 0)
			androidIdHash = MD5(androidId);

		return uid.equals(androidIdHash);
	}
}
