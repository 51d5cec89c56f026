/*
 * Reads an encrypted configuration asset and returns its plain-text lines. getConfig loads an
 * image asset, gets a DSPublicKey from it through Imagery, then turns each line of the config
 * asset from Base64 into bytes, decrypts them with that key and keeps only the printable
 * characters. Any failure is printed and the lines read so far are returned, so callers always get
 * a list, possibly empty.
 */
package com.ixvirio.resourcecontentprovider;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.ixvirio.security.DSPublicKey;
import com.ixvirio.security.Imagery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ResourceSecurity {

	/**
	 * Null-tolerant close that prints an IOException instead of throwing, so the finally block can
	 * close every stream.
	 */
	private static final void safeClose(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static final void safeClose(BufferedReader br) {
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static final void safeClose(InputStreamReader isr) {
		if (isr != null) {
			try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void dump(byte[] bs) {
		StringBuilder sb = new StringBuilder();
		String comma = "";
		for (int i = 0; i < bs.length; i++) {
			sb.append(comma).append(bs[i] & 0xff);
			comma = ",";
		}
	}

	/**
	 * Keeps only bytes 32 to 126, dropping control and non-ASCII bytes; for example bytes {72, 10,
	 * 105} give "Hi".
	 */
	public static String toString(byte[] bs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bs.length; i++) {
			int c = bs[i] & 0xff;
			if (c > 31 && c < 127) {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	public ArrayList<String> getConfig(Context ctx, String filename, String imageName) {
		ArrayList<String> list = new ArrayList<String>();
		Imagery imagery = null;
		DSPublicKey key = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			imagery = new Imagery();

			AssetManager amgr = ctx.getAssets();
			InputStream images = amgr.open(imageName);
			imagery.open(images);

			// the public key is embedded in the image asset
			key = imagery.extractPublicKey();

			is = amgr.open(filename);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);

			String line = br.readLine(); // get first or next line
			while (line != null) {
				// Each line must hold one complete Base64 block with no wrapping inside it.
				byte[] bytes64 = Base64.decode(line, Base64.NO_WRAP);
				byte[] bytesIn = key.decryptDataAsByteArray(bytes64);
				String text = toString(bytesIn);
				list.add(text);
				line = br.readLine(); // get next line
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// clean up
			safeClose(br);
			safeClose(isr);
			safeClose(is);
		}
		return list;
	}
}
