/*
 * Lists sample videos named in a remote index file and shows whether each is already stored
 * locally. onResume, and refreshVideos from VideoListListener, both go through loadVideos. That
 * method starts LoadIndexTask and then resets the list and view fields. This order is safe because
 * onPostExecute runs later on the main thread, after loadVideos has returned. Tapping a row hands
 * the item this activity as listener, and the clear button wipes VideoStorage and redraws the
 * rows.
 */
package com.obravio.vridge.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obravio.vridge.R;
import com.obravio.vridge.util.HttpUtil;
import com.obravio.vridge.util.VideoListListener;
import com.obravio.vridge.util.VideoStorage;
import com.obravio.vridge.util.video.VideoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiagnosticVideos extends AppCompatActivity implements VideoListListener {

	/**
	 * Replaced on each load; the adapter keeps the list that is current when the download
	 * finishes.
	 */
	private List<VideoItem> videos;
	private ListView videoList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diagnostic_video);

		((Button) findViewById(R.id.btnDiagnosticClear)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoStorage.clear();
				// Recomputes the space label and redraws rows so their "Ready to test" labels
				// reflect the cleared storage.
				updateSpaceInUse();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadVideos();
	}

	private void loadVideos() {
		new LoadIndexTask().execute();
		videos = Collections.synchronizedList(new ArrayList<VideoItem>());
		videoList = (ListView) findViewById(R.id.listDiagnosticVideos);
		updateSpaceInUse();
	}

	@Override
	public void refreshVideos() {
		loadVideos();
	}

	private void updateSpaceInUse() {
		long size = VideoStorage.getUsedSpace();
		// A size of zero or less clears the label instead of showing "0 in use".
		if (size > 0) {
			((TextView) findViewById(R.id.txtSpaceInUse)).setText(VideoStorage.formatSize(size, false) + " in use");
		}
		else
			((TextView) findViewById(R.id.txtSpaceInUse)).setText("");

		// Forces getView to run again, so each row's label is recomputed from isDownloaded.
		videoList.invalidateViews();
	}

	private class LoadIndexTask extends AsyncTask<Void, Void, Void> {
		String indexText;

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; the text is only read in onPostExecute, after this
			// returns.
			indexText = HttpUtil.downloadString("https://samples.example/encoding-samples/INDEX.TXT");
			return null;
		}

		@Override
		protected void onPostExecute(Void avoid) {
			super.onPostExecute(avoid);
			// Splits on \n or \r\n: "a.mp4\r\nb.mp4\n" gives two entries, because split drops
			// trailing empty strings, while an empty index gives one empty entry.
			String lines[] = indexText.split("\\r?\\n");
			videos.clear();
			for (String line : lines) {
				// Each line is both the display name and the path appended to the base URL.
				videos.add(new VideoItem("https://samples.example/encoding-samples/" + line, line));
			}

			VideoAdapter m_adapter = new VideoAdapter(DiagnosticVideos.this.getApplicationContext(), videos);

			videoList.setAdapter(m_adapter);

			videoList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					((VideoItem) videoList.getItemAtPosition(position)).open(DiagnosticVideos.this, DiagnosticVideos.this);
				}
			});
		}

	}

	/**
	 * Adapts the shared video list to rows, reusing recycled row views where the ListView supplies
	 * them.
	 */
	class VideoAdapter extends BaseAdapter {
		Context context;
		List<VideoItem> videos;
		private LayoutInflater inflater = null;

		public VideoAdapter(Context context, List<VideoItem> videos) {
			this.context = context;
			this.videos = videos;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			return videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since items carry no id of their own.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			// A row is only inflated when the ListView has no recycled view to reuse.
			if (vi == null)
				vi = inflater.inflate(R.layout.diagnostic_row, null);

			VideoItem videoItem = videos.get(position);

			// Setting all values in listview
			((TextView) vi.findViewById(R.id.diagnostic_video_header)).setText(videoItem.getName());

			if (videoItem.isDownloaded()) {
				((TextView) vi.findViewById(R.id.diagnostic_video_label)).setText("Ready to test");
			} else {
				((TextView) vi.findViewById(R.id.diagnostic_video_label)).setText("Tap to download");
			}
			return vi;
		}
	}
}
