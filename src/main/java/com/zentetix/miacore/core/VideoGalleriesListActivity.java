package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of the app's video galleries (videogallerieslistactivity), from the getvideos feed (rows
 * with uniqueid, name, cover and videoscount), kept in app_video_galleries for offline use. A tap
 * opens the gallery's videos in the video detail screen.
 */
public final class VideoGalleriesListActivity extends GalleriesListActivity {

	public VideoGalleriesListActivity() {
		super("videogallery", "getvideos", "app_video_galleries");
	}

	@Override
	Cursor storedGalleries() {
		return mDatabaseHelper.getVideoGalleries();
	}

	@Override
	ListAdapter adapter(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
		return new VideoGalleriesArrayAdapter(getActivity(), row, rows);
	}

	@Override
	Intent galleryIntent(String uniqueId, int position) {
		Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("VideoDetailViewController"));
		intent.putExtra("uniqueid", uniqueId);
		return intent;
	}
}
