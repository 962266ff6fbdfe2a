/*
 * Copies a raw resource into a named file, either in a folder on external storage or in the app's
 * private internal storage. Both methods first read the whole resource into memory and then write
 * it out, closing each stream in a finally block.
 */
package com.dc.android.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dc.android.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
	public static void copyToSDCard(Context context, int id, String file ) throws IOException {
		InputStream ins = context.getResources().openRawResource(id);
		// available() is taken as the full length of the resource, and readFully then fills
		// exactly that many bytes.
		int size = ins.available();
		byte[] buffer = new byte[size];
		try {
			new DataInputStream(ins).readFully(buffer);
		} finally {
			ins.close();
		}
		File sd = Environment.getExternalStorageDirectory();
		File dir = new File (sd.toString() + "/" + R.string.app_name + "/");
		dir.mkdirs();
		File fout = new File( dir, file );
		Log.i("DC", "Writing ****FILE=" + fout );
		FileOutputStream fos = new FileOutputStream( fout );
		try {
			fos.write(buffer);
		} finally {
			fos.close();
		}
	}

	
	public static void copyToInternal(Context context, int id, String file ) throws IOException {
		InputStream ins = context.getResources().openRawResource(id);
		int size = ins.available();
		byte[] buffer = new byte[size];
		try {
			new DataInputStream(ins).readFully(buffer);
		} finally {
			ins.close();
		}
		// MODE_PRIVATE replaces any existing file of that name.
		FileOutputStream fos = context.openFileOutput( file, Context.MODE_PRIVATE );
		try {
			fos.write(buffer);
		} finally {
			fos.close();
		}
	}
}
