/*
 * Static helpers around an ad banner. load does nothing. destroy tears down and hides the AdView
 * found under a root view. deviceId turns the device's Android ID into an uppercase MD5 hex
 * string.
 */
package jp.valmevia.cutoutcamera;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdTool {
	public static void load(View rootView) {
	}

	public static void destroy(View rootView) {
		AdView adView = (AdView) rootView.findViewById(R.id.adView);
		if (adView != null) {
			adView.destroy();
			adView.setVisibility(View.GONE);
		}
	}

	public static String deviceId(Context context) {
		// AndroidのID
		String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// AndroidのIDをmd5ハッシュ化
		String deviceID = md5(ANDROID_ID).toUpperCase();
		return deviceID;
	}

	private static String md5(String str) {
		String algorithm = "MD5";
		String ret = "";

		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(str.getBytes());
			byte[] digest = md.digest();

			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < digest.length; i++) {
				// Masking keeps each byte in 0–255, so -1 becomes 255 ("ff"), not "ffffffff". The
				// zero padding keeps two digits per byte, so 0x0a becomes "0a" and the result is
				// always 32 hex characters.
				int j = digest[i] & 0xFF;
				String s = Integer.toHexString(j);
				while (s.length() < 2) {
					s = "0" + s;
				}
				sb.append(s);
			}

			ret = sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}

		return ret;
	}

}
