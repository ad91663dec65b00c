// Stand-in for the APK expansion zip library, which no package registry serves: a provider that
// serves an entry stored uncompressed in the app's main expansion file
// (<obb dir>/main.<versionCode>.<package>.obb) through openAssetFile, and nothing more.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public abstract class APEZProvider extends ContentProvider {

	public abstract String getAuthority();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		String entry = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
		try {
			int version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
			File zip = new File(getContext().getObbDir(), "main." + version + "." + getContext().getPackageName() + ".obb");
			long[] span = findStoredEntry(zip, entry);
			if (span == null) {
				throw new FileNotFoundException(entry);
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY), span[0], span[1]);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new FileNotFoundException(entry + ": " + e);
		}
	}

	/** Offset and length of the data of an uncompressed entry, read from the zip's central directory. */
	private static long[] findStoredEntry(File zip, String name) throws IOException {
		RandomAccessFile file = new RandomAccessFile(zip, "r");
		try {
			long eocd = file.length() - 22;
			while (eocd >= 0 && readInt(file, eocd) != 0x06054b50) {
				eocd--;
			}
			if (eocd < 0) {
				return null;
			}
			int count = readShort(file, eocd + 10);
			long pos = readInt(file, eocd + 16) & 0xffffffffL;
			for (int i = 0; i < count; i++) {
				int method = readShort(file, pos + 10);
				long size = readInt(file, pos + 20) & 0xffffffffL;
				int nameLength = readShort(file, pos + 28);
				int skip = readShort(file, pos + 30) + readShort(file, pos + 32);
				long local = readInt(file, pos + 42) & 0xffffffffL;
				byte[] entryName = new byte[nameLength];
				file.seek(pos + 46);
				file.readFully(entryName);
				if (method == 0 && name.equals(new String(entryName, StandardCharsets.UTF_8))) {
					long data = local + 30 + readShort(file, local + 26) + readShort(file, local + 28);
					return new long[] { data, size };
				}
				pos += 46 + nameLength + skip;
			}
			return null;
		} finally {
			file.close();
		}
	}

	private static int readInt(RandomAccessFile file, long pos) throws IOException {
		file.seek(pos);
		return Integer.reverseBytes(file.readInt());
	}

	private static int readShort(RandomAccessFile file, long pos) throws IOException {
		file.seek(pos);
		return Short.reverseBytes(file.readShort()) & 0xffff;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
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
