package com.google.android.gms.maps.internal;

import android.content.Context;
import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain stand-in for the maps renderer of the device's Google Play services package (installed by
 * gms.PlayServices): the class that play-services-maps 17.0.0 loads by name from that package's
 * context and asks for its map views (its ICreator interface is the library's zze). It draws
 * nothing. Each part it hands out (map view, map, ui settings, markers, circles, camera and icon
 * factories) accepts every call: a map view shows a blank view and its one map is ready once the
 * view is created, so getMapAsync hands the callback the map at once, and it has loaded once its
 * view is laid out, when it calls its OnMapLoadedCallback as a device does; a map numbers its markers'
 * ids from "m0"; camera updates and icons are opaque tokens; any other answer is empty (false, 0,
 * null). A map keeps the listeners the app sets and its markers' titles, so that a user's tap on a
 * marker's info window (tapInfoWindow) reaches the app as on a device.
 */
public class CreatorImpl extends Binder {

	@Override
	public IInterface queryLocalInterface(String descriptor) {
		return "com.google.android.gms.maps.internal.ICreator".equals(descriptor) ? (IInterface) part(zze.class, new Part(null, null)) : null;
	}

	/** The user taps the info window of the map's marker with that title: the map tells the listener the app set. */
	public static void tapInfoWindow(GoogleMap map, String title) {
		try {
			for (Field field : GoogleMap.class.getDeclaredFields()) {
				if (field.getType() == IGoogleMapDelegate.class) {
					field.setAccessible(true);
					Part part = (Part) Proxy.getInvocationHandler(field.get(map));
					for (Map.Entry<Object, String> marker : part.titles.entrySet()) {
						if (title.equals(marker.getValue())) {
							((zzab) part.listeners.get("setOnInfoWindowClickListener")).zze((zzt) marker.getKey());
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object part(Class<?> type, Part part) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, part);
	}

	private static final class Part implements InvocationHandler {

		private final Context context;
		private final String id;
		private int markers;
		private final Map<String, Object> listeners = new HashMap<String, Object>();
		private final Map<Object, String> titles = new LinkedHashMap<Object, String>();
		private View view;
		private Object map;
		/** for a map: the part of the map view that shows it */
		private Part shownBy;

		Part(Context context, String id) {
			this.context = context;
			this.id = id;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws RemoteException {
			String name = method.getName();
			Class<?> type = method.getReturnType();
			if (name.equals("equals") || type == boolean.class && args != null && args.length == 1 && method.getParameterTypes()[0] == method.getDeclaringClass()) {
				return proxy == args[0];
			}
			if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			if (name.equals("toString") || name.equals("getId")) {
				return id;
			}
			if (name.equals("getView")) {
				return ObjectWrapper.wrap(view());
			}
			if (type == IGoogleMapDelegate.class || name.equals("getMapAsync")) {
				if (map == null) {
					Part shown = new Part(context, "map");
					shown.shownBy = this;
					map = part(IGoogleMapDelegate.class, shown);
				}
				if (type == void.class) {
					((zzap) args[0]).zza((IGoogleMapDelegate) map);
				}
				return type == void.class ? null : map;
			}
			if (name.startsWith("setOn") && args != null && args.length == 1) {
				listeners.put(name, args[0]);
				if (name.equals("setOnMapLoadedCallback") && args[0] != null && shownBy != null) {
					whenLaidOut(shownBy.view(), (zzal) args[0]);
				}
				return null;
			}
			if (name.equals("clear")) {
				titles.clear();
				return null;
			}
			if (type == IObjectWrapper.class) {
				return ObjectWrapper.wrap(name);
			}
			if (type.isInterface()) {
				Context drawIn = context;
				for (Object arg : args == null ? new Object[0] : args) {
					if (arg instanceof IObjectWrapper && ObjectWrapper.unwrap((IObjectWrapper) arg) instanceof Context) {
						drawIn = ObjectWrapper.unwrap((IObjectWrapper) arg);
					}
				}
				Object part = part(type, new Part(drawIn, name.equals("addMarker") ? "m" + markers++ : name));
				if (name.equals("addMarker")) {
					titles.put(part, ((MarkerOptions) args[0]).getTitle());
				}
				return part;
			}
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		}

		private View view() {
			if (view == null) {
				view = new View(context);
			}
			return view;
		}

		/** Tells the callback that the map has loaded, once its view is laid out (at once when it is). */
		private static void whenLaidOut(View shown, final zzal callback) {
			final Runnable loaded = new Runnable() {
				@Override
				public void run() {
					try {
						callback.onMapLoaded();
					} catch (RemoteException e) {
						throw new IllegalStateException(e);
					}
				}
			};
			if (shown.isLaidOut()) {
				shown.post(loaded);
				return;
			}
			shown.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					v.removeOnLayoutChangeListener(this);
					v.post(loaded);
				}
			});
		}
	}
}
