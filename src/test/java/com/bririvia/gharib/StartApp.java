package com.bririvia.gharib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The app's start (README): the launcher page as Android starts it. Prints the titles the grid
 * shows and writes a picture of the screen to target/screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		AndroidHost host = new AndroidHost();
		final AudioplayerActivity page = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		host.runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return page.adapter.getItemCount() > 0;
			}
		}, 10000);
		host.run();
		RecyclerView grid = (RecyclerView) page.findViewById(R.id.tracks);
		for (int i = 0; i < grid.getChildCount(); i++)
			System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText());
		View screen = page.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/screen.png");
	}
}
