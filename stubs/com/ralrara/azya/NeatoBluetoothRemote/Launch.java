package com.ralrara.azya.NeatoBluetoothRemote;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The start, not part of the tests: launches the app under Robolectric as Android does, with the
 * robot stand-in on the FTDI chip stand-in, prints what the screen shows once the robot has
 * answered and saves a picture of it as target/screen.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		FtdiChip.attach(new NeatoRobot());
		ActivityController<NeatoBluetoothRemote> app = AppRun.launch();
		NeatoBluetoothRemote activity = app.get();
		TextView battery = activity.findViewById(R.id.textViewBattery);
		AppRun.await(() -> !battery.getText().toString().equals("%"));

		System.out.println("Title:   " + ((TextView) activity.findViewById(R.id.textViewState)).getText());
		System.out.println("Battery: " + battery.getText());
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			System.out.println("Tab:     " + ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		}
		ListView log = activity.findViewById(R.id.listCommandLog);
		for (int i = 0; i < log.getAdapter().getCount(); i++) {
			System.out.println("Log:     " + log.getAdapter().getItem(i).toString().trim().replace("\r\n", " | "));
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen:  target/screen.png");
		app.pause().stop().destroy();
	}
}
