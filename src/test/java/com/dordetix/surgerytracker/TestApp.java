package com.dordetix.surgerytracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as a user does under Robolectric: from the launcher, and then into each screen that
 * an activity starts.
 */
public class TestApp {

  /** The launcher activity, started as Android starts it; it hands on to the home screen. */
  public static com.dordetix.surgerytracker.core.MainActivity startHome() {
    // setup() drives the launcher through create, start and resume; any activity it starts then
    // waits in its shadow's queue.
    Activity launcher = Robolectric
        .buildActivity(com.dordetix.surgerytracker.main.MainActivity.class).setup().get();
    return startNext(launcher);
  }

  /** Builds the activity that `from` started last, with the intent it was started with. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T startNext(Activity from) {
    // This takes the intent off Robolectric's queue, so each call gets the next one. With none
    // started, or an intent without a component, the next line throws.
    Intent intent = shadowOf(from).getNextStartedActivity();
    try {
      // The cast is unchecked: a wrong T fails only where the caller uses the result.
      Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
      return Robolectric.buildActivity(cls, intent).setup().get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The phone's media store, asked to index a camera's file:// output; it keeps the file's Uri. */
  public static class MediaStoreProvider extends ContentProvider {
    @Override public Bundle call(String method, String arg, Bundle extras) {
      Bundle out = new Bundle();
      // Every method gets the same answer, the Uri of the path in arg. A null arg throws in the
      // File constructor.
      out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
      return out;
    }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  /** Installs a camera app, with the media store it writes through, and the barcode scanner. */
  public static void installCameraAndScanner() {
    // Registering under MediaStore's authority makes resolver calls meant for the media store
    // reach this class.
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    install("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE);
    install("com.google.zxing.client.android", "com.google.zxing.client.android.SCAN");
  }

  private static void install(String pkg, String action) {
    Context context = RuntimeEnvironment.getApplication();
    ComponentName app = new ComponentName(pkg, pkg + ".Main");
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
    IntentFilter filter = new IntentFilter(action);
    // startActivity adds CATEGORY_DEFAULT to implicit intents, so without it the filter would not
    // match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
  }

  /** Writes a small real picture at path, as a camera app does. */
  public static File writePicture(String path) throws IOException {
    File file = new File(path);
    // A new TYPE_INT_RGB image is all black. The folder of path must already exist.
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }
}
