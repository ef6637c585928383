package com.obravio.vridge.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.a.a_2;
import com.jjoe64.graphview.a.c_2;
import com.obravio.common.util.stats.FrameTimings;
import com.obravio.vridge.R;

import java.util.List;

public class GraphBenchmarkActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graph_benchmark);

		GraphView graph = (GraphView) findViewById(R.id.graph);
		a_2<c_2> series0 = new a_2<c_2>();
		a_2<c_2> series1 = new a_2<c_2>();
		a_2<c_2> series2 = new a_2<c_2>();
		a_2<c_2> series3 = new a_2<c_2>();

		series0.a("Transfer");
		series0.a(Color.BLUE);
		series1.a("Queueing");
		series1.a(Color.GREEN);
		series2.a("Decoding");
		series2.a(Color.RED);
		series3.a("Awaiting render");
		series3.a(Color.MAGENTA);

		List<long[]> timings = FrameTimings.getTimings();
		// Each timing row is read at indices 0 to 4, so every row must hold at least five values.
		// The x value is the frame's index in the list.
		for (int i = 0; i < timings.size(); i++) {

			series0.a(new c_2(i, timings.get(i)[0]), false, timings.size());

			// Indices 1 and 2 are summed into a single queueing value.
			series1.a(new c_2(i, timings.get(i)[1] + timings.get(i)[2]), false, timings.size());

			// Rows whose index 3 value is 50000 or more are left out of the decoding series only;
			// their other series still get a point.
			if (timings.get(i)[3] < 50000) {
				series2.a(new c_2(i, timings.get(i)[3]), false, timings.size());
			}

			series3.a(new c_2(i, timings.get(i)[4]), false, timings.size());
		}

		FrameTimings.getTimings();

		// fixed viewport bounds
		graph.getViewport().e(true);
		graph.getViewport().d(0);
		graph.getViewport().c(timings.size());

		graph.getViewport().b(0);
		graph.getViewport().a(30000);

		graph.a(series0);
		graph.a(series1);
		graph.a(series2);
		graph.a(series3);
	}
}
