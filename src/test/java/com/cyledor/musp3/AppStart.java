/*
 * Starts the app under Robolectric the way a device would, then draws its main screen into a PNG.
 * launch registers PlayerSer's binder before MyAVp is created, because MyAVp asks to bind during
 * onCreate. After create, it creates and binds the service, takes the activity through start,
 * resume and visible, and runs the main looper's queue. The test reuses launch and renders the
 * decor view into a bitmap.
 */
package com.cyledor.musp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric: it launches MyAVp as the launcher does and does the
 * system's part and no more (PlayerSer is created and its binder handed to bindService), lets
 * MyAVp list the saved folder and saves the main screen to target/screen.png.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Starts MyAVp from the launcher's intent; as Android does once MyAVp.onCreate has asked for
	 * it, creates PlayerSer and hands its binder to the pending bindService.
	 */
	public static ActivityController<MyAVp> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, PlayerSer.class);
		ServiceController<PlayerSer> service = Robolectric.buildService(PlayerSer.class, bind);
		// The binder is registered before create so that the bindService call made in onCreate
		// finds this component and binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PlayerSer.class), service.get().new LocalBinder());
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MyAVp> controller = Robolectric.buildActivity(MyAVp.class, launcher).create();
		// The service is created only after the activity's create, in the order Android follows
		// once onCreate has asked to bind.
		service.create().get().onBind(bind);
		controller.start().postCreate(null).resume().visible();
		// Idling runs the posted work, including the connection callback and the folder listing,
		// so callers get a filled screen.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		View screen = launch().get().getWindow().getDecorView();
		// The size comes from the laid-out decor view; with NATIVE graphics mode, draw puts real
		// pixels into the ARGB_8888 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen saved to " + png.getAbsolutePath());
	}
}
