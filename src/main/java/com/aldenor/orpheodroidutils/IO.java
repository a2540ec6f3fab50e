/*
 * Text I/O helpers for files and bundled assets. The read methods build a string line by line and,
 * on error, log it and return what was read so far, possibly empty. writeToFile replaces the
 * file's contents with the given text. The readers differ on line breaks: readFromFile and
 * readAssetToString join lines with nothing between them, while inputStreamToString puts "\n"
 * after each line.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class IO {

	public static String readFromFile(String path) {

		// Returned unchanged when the file is missing or cannot be read.
		String ret = "";
		try {
			File f = new File(path);
			InputStream inputStream = new FileInputStream(f);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				// readLine drops line terminators, so file content "a\nb" comes back as "ab".
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("DEBUG", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("DEBUG", "Can not read file: " + e.toString());
		}

		return ret;
	}

	public static void writeToFile(String path, String content) {
		Log.e("DEBUG", "writeToFile");

		try {

			File f = new File(path);
			Log.e("DEBUG", "file " + f.getAbsolutePath());
			// createNewFile creates the file only if it is absent; opening the FileOutputStream
			// then truncates any existing content.
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			// The writer uses the platform default charset.
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.write(content);

			myOutWriter.close();

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	/**
	 * Unlike the other readers, this one passes errors to the caller. It also closes the given
	 * stream, so the stream cannot be reused afterwards. Example: "a\nb" returns "a\nb\n".
	 */
	public static String inputStreamToString(InputStream is) throws Exception {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while ((line = rd.readLine()) != null) {
			total.append(line);
			total.append("\n");
		}

		// Return full string
		rd.close();
		is.close();
		return total.toString();
	}

	public static boolean isAssetExists(Context context, String name) {
		boolean exists = true;
		AssetManager mg = context.getResources().getAssets();
		InputStream is = null;
		try {

			is = mg.open(name);
			exists = is != null;
		} catch (IOException e) {
			exists = false;
		} finally {
			// The stream is always closed, because only the check for existence matters.
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return exists;
	}
	
	public static String readAssetToString(Context context, String fileName) {
		StringBuilder buf = new StringBuilder();
		InputStream json;
		BufferedReader in = null;
		try {
			// The asset is decoded as UTF-8; any failure is printed, and the text read so far is
			// still returned.
			json = context.getAssets().open(fileName);
			in = new BufferedReader(new InputStreamReader(json,
					"UTF-8"));
			String str;

			while ((str = in.readLine()) != null) {
				buf.append(str);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buf.toString();
	}
}
