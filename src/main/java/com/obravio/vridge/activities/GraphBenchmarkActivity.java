/*
 * Plots recorded per-frame timings from FrameTimings as four coloured lines against the frame
 * index. For each entry, column 0 is transfer, columns 1 and 2 summed are queueing, column 3 is
 * decoding and column 4 is waiting to render.
 */
package com.obravio.vridge.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.obravio.common.util.stats.FrameTimings;
import com.obravio.vridge.R;

import java.util.List;

public class GraphBenchmarkActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graph_benchmark);

		GraphView graph = (GraphView) findViewById(R.id.graph);
		LineGraphSeries<DataPoint> series0 = new LineGraphSeries<DataPoint>();
		LineGraphSeries<DataPoint> series1 = new LineGraphSeries<DataPoint>();
		LineGraphSeries<DataPoint> series2 = new LineGraphSeries<DataPoint>();
		LineGraphSeries<DataPoint> series3 = new LineGraphSeries<DataPoint>();

		series0.setTitle("Transfer");
		series0.setColor(Color.BLUE);
		series1.setTitle("Queueing");
		series1.setColor(Color.GREEN);
		series2.setTitle("Decoding");
		series2.setColor(Color.RED);
		series3.setTitle("Awaiting render");
		series3.setColor(Color.MAGENTA);

		List<long[]> timings = FrameTimings.getTimings();
		for (int i = 0; i < timings.size(); i++) {

			// scrollToEnd is false and the point limit equals the entry count, so no point is
			// dropped as data is appended.
			series0.appendData(new DataPoint(i, timings.get(i)[0]), false, timings.size());

			series1.appendData(new DataPoint(i, timings.get(i)[1] + timings.get(i)[2]), false, timings.size());

			// Decoding values of 50000 or more are left out, so that line simply skips those
			// frames; e.g. 60000 is not plotted.
			if (timings.get(i)[3] < 50000) {
				series2.appendData(new DataPoint(i, timings.get(i)[3]), false, timings.size());
			}

			series3.appendData(new DataPoint(i, timings.get(i)[4]), false, timings.size());
		}

		FrameTimings.getTimings();

		// fixed viewport bounds
		graph.getViewport().setXAxisBoundsManual(true);
		graph.getViewport().setMinX(0);
		// The X range spans exactly the frame count, so every frame index is in view.
		graph.getViewport().setMaxX(timings.size());

		graph.getViewport().setMinY(0);
		// With this Y range, a point above 30000, e.g. a transfer of 40000, falls outside the
		// visible area.
		graph.getViewport().setMaxY(30000);

		graph.addSeries(series0);
		graph.addSeries(series1);
		graph.addSeries(series2);
		graph.addSeries(series3);
	}
}
