package com.telvavan.terpopuler.rafael;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: launches the launcher activity, runs the services it starts
 * and prints the track titles that the screen then lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Audioplayer_1598045506_bad676abf8 activity = Robolectric.setupActivity(Audioplayer_1598045506_bad676abf8.class);
		Host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println(((TextView) list.getChildAt(i)).getText());
		}
	}
}
