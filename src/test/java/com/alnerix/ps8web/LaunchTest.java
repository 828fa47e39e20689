/*
 * Launches the launcher activity under Robolectric with native graphics and checks three things:
 * that it registers itself as the app-wide holder, that it hands its WebView a MyClass object
 * under that name, and that it loads the start page from the app's assets. It then reads that
 * asset and checks that it defines every page function the native screens call. Last, it prints
 * the view tree through the recursive print helper and renders the decor view into
 * target/launch.png.
 */
package com.alnerix.ps8web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alnerix.ps8web.activity.MainActivity;
import com.alnerix.ps8web.util.ExitApplication;
import com.alnerix.ps8web.util.MyClass;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity as a device launches it. Also the README's start command: it
 * prints what the screen holds and writes target/launch.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

	@Test
	public void launcherRegistersItselfHoldsTheBridgeAndLoadsTheStartPage() throws Exception {
		MainActivity main = launch();

		// assertSame checks identity: the singleton must hold this very activity instance, not an
		// equal one.
		assertSame(main, ExitApplication.getInstance().getPhonegap());
		// Taking the first child of android.R.id.content assumes the activity sets the WebView
		// itself as its content view.
		WebView page = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// The shadow keeps the objects given to addJavascriptInterface by name; "MyClass" is the
		// name the page's script uses.
		Object bridge = shadowOf(page).getJavascriptInterface("MyClass");
		assertTrue(bridge instanceof MyClass);
		assertEquals(main.getString(R.string.start_page), shadowOf(page).getLastLoadedUrl());
		// The start page is the app's own asset, as the WebView reads file:///android_asset/, and
		// defines every function that the native screens call through MyClass.openWebPage.
		String asset = main.getString(R.string.start_page).substring("file:///android_asset/".length());
		String html = new String(main.getAssets().open(asset).readAllBytes(), "UTF-8");
		// Each name must appear as the literal text "function name()", so a definition that takes
		// parameters or uses different spacing fails the check.
		for (String function : new String[] { "setHomePage", "setMusic", "setGames", "setApps", "setEbooks",
				"setMyInfo", "setSetting", "setCheckout", "setsupportPage", "setPage" }) {
			assertTrue(function, html.contains("function " + function + "()"));
		}
		assertTrue(html.contains("MyClass.openPlayerActivity(false, \"english\", \"undefined\")"));

		System.out.println("Screen: " + main.getLocalClassName() + " (" + main.getTitle() + ")");
		print(main.getWindow().getDecorView(), "  ");
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; native graphics mode is what makes
		// draw() produce real pixels rather than an empty image.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		// The relative path resolves against the working directory, so the target directory has to
		// exist or FileOutputStream throws.
		File png = new File("target/launch.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value 100 has no effect on the output.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first and adds two spaces per level. A WebView line also names the URL
	 * it loaded and the class of its MyClass interface.
	 */
	private static void print(View view, String indent) {
		String what = view.getClass().getSimpleName();
		if (view instanceof WebView) {
			what += " loading " + shadowOf((WebView) view).getLastLoadedUrl() + " with the page's bridge "
					+ shadowOf((WebView) view).getJavascriptInterface("MyClass").getClass().getSimpleName();
		}
		System.out.println(indent + what);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
