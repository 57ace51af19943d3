package gms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Plain stand-in for the device's Google Play services: install puts the package
 * com.google.android.gms on the device, with the Play Store (com.android.vending) that comes with
 * it, both signed with Google's certificate as on a phone, so that the Play services client
 * libraries find it available. Its code is this folder's com.google.android.gms classes (the
 * maps renderer, maps.internal.CreatorImpl); the package's context loads them.
 */
public final class PlayServices {

	/** A Play services release newer than the client libraries ask for. */
	private static final int VERSION = 17785000;

	private PlayServices() {
	}

	public static void install(Context context) throws Exception {
		Signature google = new Signature(googleCertificate());
		for (String name : new String[] { "com.google.android.gms", "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = VERSION;
			info.signatures = new Signature[] { google };
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			shadowOf(context.getPackageManager()).installPackage(info);
		}
	}

	/** Google's release certificate, the first that play-services-basement 17.0.0 knows (common.zzh.zzx). */
	private static byte[] googleCertificate() throws Exception {
		Field known = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
		known.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		return (byte[]) bytes.invoke(((Object[]) known.get(null))[0]);
	}
}
