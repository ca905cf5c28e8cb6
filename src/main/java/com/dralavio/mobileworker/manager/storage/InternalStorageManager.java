/*
 * Provides file storage for the worker service. Message queues are kept in one directory per key
 * under the app's internal files directory. Serialized objects are encrypted and bitmaps written
 * to private files. Attachment files live in a tmp subdirectory of the app's external pictures
 * directory, and other files go to the public downloads directory. initialize must run before any
 * other instance method, because it sets the context that every path helper reads and derives the
 * AES key used by writeObject and readObject. Attachments are written by writeBytesInFile, read
 * through getAttachmentInputStream, copied into a message store by saveAttachmentInPersistence,
 * and deleted by onAttachmentSent.
 */
package com.dralavio.mobileworker.manager.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.dralavio.mobileworker.comms.AttachmentDoesNotExist;
import com.dralavio.mobileworker.comms.AttachmentResourceProvider;
import com.dralavio.mobileworker.comms.queue.StreamPersistenceProvider;
import com.dralavio.mobileworker.manager.Manager;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class InternalStorageManager implements Manager, StreamPersistenceProvider, AttachmentResourceProvider {

	public static final String TAG = "InternalStorageManager";

	/**
	 * Relative path below the app's external pictures directory; getOrCreateTmpDirectory creates
	 * every missing level.
	 */
	private static final String MOBILE_WORKER_TMP_DIR = "mobileworker/tmp";

	/**
	 * Appended to every name placed in the tmp directory, so lookups by id must add the same
	 * suffix: id "a1" maps to "a1.tmp".
	 */
	private static final String TMP_FILE_EXTENSION = ".tmp";

	/**
	 * Same name inside each persistence key's directory, so each key holds one queue snapshot.
	 */
	private static final String MESSAGE_STORE_FILE_NAME = "messagestore.data";

	/**
	 * Null until initialize runs; every non-static method dereferences it.
	 */
	private Context context;

	private final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

	/**
	 * Stays null if SHA-1 is unavailable; cipher.init then throws a GeneralSecurityException, so
	 * writeObject returns false and readObject returns null.
	 */
	private SecretKeySpec secretKeySpec;

	public InternalStorageManager() {

	}

	/**
	 * Opens an OutputStream to persist a message queue to disk.
	 */
	@Override
	public OutputStream openPersistenceOutputStream(String persistenceKey) throws IOException {

		/*
		Storage will be considered as follow:
			internalAppDirectory
			    |->[storeA]
			          |->[messagestore.data]
			    |->[storeB]
			          |->[messagestore.data]
		 */
		File messageStore = getOrCreateMessageStoreDir(persistenceKey);
		// getOrCreateMessageStoreDir has already made the parent directory; without it
		// FileOutputStream would throw FileNotFoundException.
		File out = new File(messageStore, MESSAGE_STORE_FILE_NAME);
		Log.d(TAG, "openPersistenceOutputStream file : " + out.getAbsolutePath());

		// Unbuffered stream that truncates the previous snapshot; the caller must close it.
		return new FileOutputStream(out);
	}


	/**
	 * Open an InputStream to read a message queue from disk storage.
	 */
	@Override
	public InputStream openPersistenceInputStream(String persistenceKey) throws IOException {
		// Builds the same path as the output side but creates nothing, so a key never persisted
		// raises FileNotFoundException to the caller.
		File in = new File(context.getFilesDir().getAbsolutePath() + File.separator + persistenceKey + File.separator + MESSAGE_STORE_FILE_NAME);
		Log.d(TAG, "openPersistenceInputStream file : " + in.getAbsolutePath());

		return new FileInputStream(in);
	}

	@Override
	public void initialize(MobileWorkerService service) {

		this.context = service.getApplicationContext();

		String cipherKeyString;

		// Key source depends on platform level: above 27 the constant, otherwise the serial when
		// non-null, else ANDROID_ID. Files written by writeObject can only be decrypted with the
		// same source, so changing this choice leaves earlier files unreadable.
		if (Build.VERSION.SDK_INT > 27) {     // above SDK 27 use hardcoded value for encryption
			Log.i(TAG, "SDK version is >27, using hardcoded key");
			cipherKeyString = ENCRYPTION_KEY;
		} else if (Build.SERIAL != null ) {   // otherwise use serial number
			cipherKeyString = Build.SERIAL;
			Log.i(TAG, "Using serial number as cipherKeyString.");
		} else {                              // fall back to ANDROID_ID
			cipherKeyString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.i(TAG, "Build.SERIAL not available, using ANDROID_ID for cipherKey instead.");
		}

		try {
			// getBytes uses the platform default charset, so the key bytes depend on it.
			byte[] cipherKey = buildKey(cipherKeyString.getBytes());
			secretKeySpec = new SecretKeySpec(cipherKey, "AES");
		} catch (NoSuchAlgorithmException e) {
			Log.wtf(TAG, "can't encrypt", e);
		}

	}

	/**
	 * Hashes the input with SHA-1 into 20 bytes and keeps the first 16 as an AES-128 key; equal
	 * input always gives an equal key, so files decrypt across restarts.
	 */
	private byte[] buildKey(byte[] key) throws NoSuchAlgorithmException {
		// build the key. uses SHA-1
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
		byte[] sha1 = messageDigest.digest(key); // SHA-1 key is produced

		byte[] encryptionKey = new byte[16]; // with length of 16 bytes
		// Copies bytes 0 to 15; the last 4 of the 20 digest bytes are dropped.
		System.arraycopy(sha1, 0, encryptionKey, 0, encryptionKey.length); // we will use only 16 bytes of this sha1
		return encryptionKey;
	}

	/**
	 * Writes an object to an internal file
	 */
	public <T> boolean writeObject(T ref, String fileName) {
		Log.d(TAG, "writing object to file: " + fileName);
		boolean writeOperationFinishedWithoutProblems = false;
		try {

			// Writes to the app-private files directory and replaces any file of that name; a
			// non-Serializable object throws NotSerializableException, an IOException, so the
			// method returns false.
			FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			// encrypt
			Cipher cipher = Cipher.getInstance("AES");
			// "AES" alone selects the provider's default mode and padding; readObject must request
			// the same transformation with the same key.
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

			CipherOutputStream cipherOutputStream = new CipherOutputStream(fout, cipher);

			// write serialized object to encrypted stream
			ObjectOutputStream ous = new ObjectOutputStream(cipherOutputStream);
			ous.writeObject(ref);
			// Closing the object stream closes the cipher stream, which writes the final padded
			// block and closes the file; success is reported only after that.
			ous.close();
			writeOperationFinishedWithoutProblems = true;
		} catch (FileNotFoundException e) {
			Log.w(TAG, "FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "Encryption problem: " + e.getMessage());
			e.printStackTrace();
		}

		return writeOperationFinishedWithoutProblems;
	}

	/**
	 * Reads an object from an internal file
	 */
	public <T> T readObject (String fileName) {
		Log.d(TAG, "reading object from file: " + fileName);
		Object serializableObject = null;
		try {
			// fileName must be a plain name; openFileInput rejects names containing a path
			// separator.
			FileInputStream fis = context.openFileInput(fileName);

			// decrypt
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

			CipherInputStream cipherInputStream = new CipherInputStream(fis, cipher);


			ObjectInputStream objectInputStream = new ObjectInputStream(cipherInputStream);

			// The result is cast to T unchecked, so a wrong T surfaces as ClassCastException in
			// the caller.
			serializableObject = objectInputStream.readObject();
			objectInputStream.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "file not found");
		} catch (GeneralSecurityException | IOException | ClassNotFoundException e) {
			Log.w(TAG, e.getMessage());
			e.printStackTrace();
		}

		// Null both for a missing file and for any caught error, so callers cannot tell absent
		// from unreadable.
		return (T) serializableObject;

	}

	/**
	 * Removes an internal file
	 * @param fileName name of the file to be removed
	 */
	public boolean eraseFile (String fileName) {
		// Deletes from the app-private files directory; false when nothing was deleted.
		return context.deleteFile(fileName);
	}


	/**
	 * erase a file within the downloads directory.
	 */
	public boolean eraseDownloadedFile(String fileName) {
		// Resolves in the shared public Downloads directory, not in app storage.
		File downloadDirectory = getExternalDownloadDir();
		File downloadedFile = new File(downloadDirectory, fileName);
		return downloadedFile.delete();
	}

	/**
	 * Writes a bitmap to an internal file
	 */
	public boolean writeBitmap (Bitmap bitmap, String fileName) {

		boolean bitmapWrited = false;

		if (bitmap != null) {

			OutputStream bitmapStream = null;
			try {
				bitmapStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				// PNG is lossless, so the quality argument of 100 is ignored by the compressor.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
				bitmapStream.close();

				bitmapWrited = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.w(TAG, "Can't write null bitmap !");
		}

		return bitmapWrited;
	}

	/**
	 * Reads a bitmap from an internal file
	 */
	public Bitmap readBitmap(String fileName) {

		Bitmap bitmap = null;

		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		// decodeStream returns null when the data cannot be decoded as an image.
		bitmap = BitmapFactory.decodeStream(fis);


		return bitmap;
	}



	/**
	 * Reads a bitmap from the assets folder
	 */
	public Bitmap readBitmapFromAssets (String fileName) {

		Bitmap bitmap = null;

		// Names are relative to the root of the app's assets.
		AssetManager assetManager = context.getAssets();

		InputStream is = null;

		try {
			is = assetManager.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		bitmap = BitmapFactory.decodeStream(is);

		return bitmap;
	}

	/**
	 * Erase all the data in the cache directory
	 */
	public void cleanCacheDir() {
		try {
			File dir = context.getCacheDir();
			// deleteDir removes the cache directory itself as well as its contents; any exception
			// is discarded.
			if (dir!= null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {}
	}

	/** Gets a (.tmp) file from external storage to be used as a recipient of a temporary image
	 * @param fileName the name of the file (not the whole path)
	 */
	public File createFileForTemporaryImage(String fileName) {

		File tmpDirectory = getOrCreateTmpDirectory();

		// Same name-to-path mapping as getAttachmentFile, so an image written here is later found
		// as the attachment with id fileName.
		File tmpFile = new File(tmpDirectory, fileName + TMP_FILE_EXTENSION);

		// The file is not created here; the caller writes it, and this permission call only takes
		// effect if the file already exists.
		tmpFile.setWritable(true, false);

		Log.v(TAG, "createFileForTemporaryImage path=" + tmpFile.getAbsolutePath());

		return tmpFile;
	}

	/**
	 * Deletes the mobileworker/tmp directory and its contents,
	 * located in the App's external pictures directory.
	 */
	public void eraseTemporaryFiles() {
		File tmpDirectory = getOrCreateTmpDirectory();

		// The tmp directory itself is removed; the next getOrCreateTmpDirectory call recreates it.
		deleteDir(tmpDirectory);
	}

	/**
	 * Returns only a path; the file may not exist.
	 */
	public File getAttachmentFile(String attachmentId) {
		File tmpDirectory = getOrCreateTmpDirectory();

		File attachFile = new File(tmpDirectory, attachmentId + TMP_FILE_EXTENSION);

		return attachFile;
	}

	@Override
	public byte[] getAttachmentBytes(String attachmentInternalId, String queueKey) throws AttachmentDoesNotExist {
		try {
			InputStream in = getAttachmentInputStream(attachmentInternalId, queueKey);
			// Sized from available(), which for a freshly opened FileInputStream is the file
			// length; bytes are then read one at a time until end of stream.
			byte[] buffer = new byte[in.available()];

			int iterator = 0;
			int i;
			while ((i = in.read()) != -1) {
				buffer[iterator++] = (byte) i;

			}
			in.close();
			return buffer;
		}  catch (FileNotFoundException e) {
			Log.wtf(TAG, "Can't read attachment !", e);
			throw new AttachmentDoesNotExist(e);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached on IOExceptions other than a missing file, which is turned into
		// AttachmentDoesNotExist.
		return null;
	}

	@Override
	public InputStream getAttachmentInputStream(String attachmentInternalId, String queueKey) throws AttachmentDoesNotExist {
		File tmpDirectory = getOrCreateTmpDirectory();
		File attachmentFile = new File(tmpDirectory, attachmentInternalId + TMP_FILE_EXTENSION);

		try {
			// The caller owns the returned stream and must close it.
			return new FileInputStream(attachmentFile);
		} catch (FileNotFoundException cantFindFile) {
			throw new AttachmentDoesNotExist(cantFindFile);
		}
	}

	@Override
	public void onAttachmentSent(String attachmentInternalId, String queueKey) {
		File tmpDirectory = getOrCreateTmpDirectory();
		File attachmentFile = new File(tmpDirectory, attachmentInternalId + TMP_FILE_EXTENSION);

		// A missing file only logs a warning, so a repeated call for the same id does not throw.
		if (attachmentFile.exists()) {
			if (!attachmentFile.delete()) {
				Log.w(TAG, "Couldn't delete file: " + attachmentFile.getAbsolutePath());
			}
		} else {
			Log.w(TAG, "Cannot delelete file: " + attachmentFile.getAbsolutePath() + " doesn't exist!");
		}
	}

	/**
	 * Recursively deletes the supplied file or directory,
	 * starting from the innermost entries.
	 */
	private static boolean deleteDir(File dir) {
		// Children are deleted first because File.delete fails on a non-empty directory; the first
		// failure stops the walk and leaves the remaining entries. Example: tmp holding a.tmp and
		// b.tmp deletes both files, then tmp.
		if (dir!=null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Writes an array of bytes into a tmp location
	 * on the native device location.
	 * @param fileNameWithExtension name of the file, without full path.
	 */
	public File writeBytesInFile(final byte[] bytes, final String fileNameWithExtension) {
		File tmpDirectory = getOrCreateTmpDirectory();

		File path = new File(tmpDirectory, fileNameWithExtension + TMP_FILE_EXTENSION);

		BufferedOutputStream bufferedOutputStream;
		try {
			// createNewFile returns false for an existing file, and FileOutputStream then
			// truncates it, so existing content is overwritten.
			path.createNewFile();
			bufferedOutputStream  = new BufferedOutputStream( new FileOutputStream(path));

			bufferedOutputStream.write(bytes);

			bufferedOutputStream.flush();

			bufferedOutputStream.close();

			// The returned path carries the suffix: "photo.jpg" becomes "photo.jpg.tmp".
			return path;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Couldn't create file", e);
			return null;

		} catch (IOException e) {
			Log.e(TAG, "Couldn't create or write data to file", e);
			return null;

		}
	}

	/**
	 * Writes an array of bytes into the public downloads directory.
	 * @param fileNameWithExtension name of the file, without full path.
	 */
	public File writeBytesInDownloadedFile(final byte[] bytes, final String fileNameWithExtension) {
		File downloadDirectory = getExternalDownloadDir();

		// The name is used as given, with no .tmp suffix.
		File path = new File(downloadDirectory, fileNameWithExtension);

		BufferedOutputStream bufferedOutputStream;
		try {
			// An existing file of the same name is truncated and overwritten.
			path.createNewFile();
			bufferedOutputStream  = new BufferedOutputStream( new FileOutputStream(path));

			bufferedOutputStream.write(bytes);

			bufferedOutputStream.flush();

			bufferedOutputStream.close();

			return path;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Couldn't create file", e);
			return null;

		} catch (IOException e) {
			Log.e(TAG, "Couldn't create or write data to file", e);
			return null;

		}
	}

	/**
	 * Returns only a path in Downloads; the file may not exist.
	 */
	public File openDownloadedFile(final String fileNameWithExtension) {
		File downloadDirectory = getExternalDownloadDir();

		File fileToOpen = new File(downloadDirectory, fileNameWithExtension);

		return fileToOpen;
	}

	/**
	 * Erases only the session state file; message stores and tmp files remain.
	 */
	@Override
	public void terminate() {
		// erase state file
		eraseFile("session_state.data");
	}

	/**
	 * Reads with the platform default charset and appends "\n" after every line, so a file lacking
	 * a final newline gains one.
	 */
	public static String readFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			StringBuilder builder = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				builder.append(line).append("\n");
				line = reader.readLine();
			}
			return builder.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * Copies the (.tmp) attachment file within the message store directory.
	 */
	@Override
	public boolean saveAttachmentInPersistence(String attachmentInternalId, String persistenceId) {

		boolean result = false;
		File attachmentDirectory = getOrCreateMessageStoreDir(persistenceId);
		// The destination keeps the .tmp name inside the persistence directory; the source is the
		// same-named file in the tmp directory.
		File cacheFile = new File(attachmentDirectory, attachmentInternalId + TMP_FILE_EXTENSION);
		FileInputStream cacheFileStream = null;
		FileOutputStream attachFileStream = null;

		try {
			cacheFileStream = new FileInputStream(getAttachmentFile(attachmentInternalId));
			attachFileStream = new FileOutputStream(cacheFile);

			byte[] buffer = new byte[1024];
			int len ;
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while ((len = cacheFileStream.read(buffer)) > 0) {
				attachFileStream.write(buffer, 0, len);
			}

			// True only after the whole copy; the source stays until onAttachmentSent deletes it.
			result = true;

		}catch ( FileNotFoundException e) {
			Log.wtf(TAG, "Couldn't open file ouputStream for existing file", e);
		}
		catch ( IOException e) {
			Log.e(TAG, "Couldn't write on file !", e);
		} finally {
			// close streams.
			try {

				// Null checks skip streams that failed to open before an exception.
				if (null != cacheFileStream) {
					cacheFileStream.close();
				}

				if (null != attachFileStream) {
					attachFileStream.close();
				}

			} catch ( IOException e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	private File getOrCreateTmpDirectory() {
		// Recomputed on every call and created when missing, so callers need not check that it
		// exists.
		File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File tmpDirectory = new File(picturesDir, MOBILE_WORKER_TMP_DIR);

		tmpDirectory.setWritable(true, true);
		// mkdirs returns false when the directory already exists; that result is not checked.
		tmpDirectory.mkdirs();

		return tmpDirectory;
	}

	private File getExternalDownloadDir() {
		// Shared public Downloads directory; it is created and given write permission for all
		// users only when it is missing.
		File downloadDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getPath());
		if (!downloadDirectory.exists() || !downloadDirectory.isDirectory()) {
			downloadDirectory.mkdirs();
			downloadDirectory.setWritable(true, false);
		}

		return downloadDirectory;
	}

	private File getOrCreateMessageStoreDir(String persistenceKey) {
		// filesDir/persistenceKey, the same path openPersistenceInputStream builds; mkdirs leaves
		// an existing directory unchanged.
		File messageStore = new File(context.getFilesDir().getAbsolutePath() + File.separator + persistenceKey);
		messageStore.mkdirs();
		return messageStore;
	}
}
