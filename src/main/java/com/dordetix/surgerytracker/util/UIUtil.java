/*
 * Static helpers shared by the app's screens. They build navigation intents that carry Hospital,
 * Surgery or SearchParam extras, check the device (network, tablet size in dp, rotation lock),
 * post toasts through a main-looper handler, and build zoomable photo views. State shared across
 * calls is the handler and a pixels-per-dp factor that is set up lazily; the dp conversions and
 * both tablet checks read that factor. Both photo-view builders inflate the same layout, decode
 * the image through setBitMap and attach zoom. The tagged variant also wires a tag-picker dialog
 * backed by SurgeryPicsTagDAO.
 */
package com.dordetix.surgerytracker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordetix.surgerytracker.core.AboutActivity;
import com.dordetix.surgerytracker.core.AddHospitalActivity;
import com.dordetix.surgerytracker.core.AddSurgeryActivity;
import com.dordetix.surgerytracker.core.EditHospitalActivity;
import com.dordetix.surgerytracker.core.EditSurgeryActivity;
import com.dordetix.surgerytracker.core.ExportSurgeryActivity;
import com.dordetix.surgerytracker.core.FeedbackActivity;
import com.dordetix.surgerytracker.core.ListHospitalActivity;
import com.dordetix.surgerytracker.core.ListSurgeryActivity;
import com.dordetix.surgerytracker.core.MainActivity;
import com.dordetix.surgerytracker.core.MisSurgeryActivity;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.ResultSurgeryActivity;
import com.dordetix.surgerytracker.core.SearchSurgeryActivity;
import com.dordetix.surgerytracker.core.ViewAccountActivity;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.SearchParam;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.core.db.SurgeryPics;
import com.dordetix.surgerytracker.core.db.SurgeryPicsTagDAO;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class UIUtil 
{
  private static final String TAG = "surgerytracker.UIUtil";
  
  /**
   * Bound to the main looper, whichever thread first loads this class. Runnables posted here run
   * on the UI thread, which is what lets showToast be called from elsewhere.
   */
  private static Handler handler = new Handler(Looper.getMainLooper());
    
  /**
   * The result is true exactly when getActiveNetworkInfo returns a non-null record; the connection
   * state inside that record is not examined.
   */
  public static boolean isNetworkAvailable(Context mContext) {
    ConnectivityManager cm =
          (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null;
  }
  
  /**
   * Locks the activity to the way it is held right now by combining the display rotation with the
   * configuration orientation. Rotation 0 or 90 maps to plain portrait or landscape; 180 or 270
   * maps to the reverse values. For example, landscape at rotation 270 locks to reverse landscape.
   * If the configuration orientation is neither portrait nor landscape, nothing is requested.
   */
  public static void disableRotation(Activity activity) {
    int orientation = activity.getResources().getConfiguration().orientation;
    int rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();

    // These locals reuse the constant names so the branches below can use them unchanged, whether
    // or not they are replaced for older devices.
    int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;  // API 9
    int SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;  // API 9
    // On API 8 and below the reverse values are not understood. Those devices fall back to plain
    // landscape and portrait, so a flipped screen locks to the normal direction.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
      SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    if( rotation == Surface.ROTATION_0
        || rotation == Surface.ROTATION_90) {
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
    }
    else if( rotation == Surface.ROTATION_180
        || rotation == Surface.ROTATION_270) {
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
      }
      else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
      }
    }
}
  
  
/**
 * Reverses disableRotation by handing the orientation choice back to the system.
 */
public static void enableRotation(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
}
  
  /**
   * The menu drawer is shown pinned only when the current width, not height, passes the tablet
   * threshold.
   */
  public static boolean isShowStaticMenuDrawer(Activity activity)
  {
    if(isTabletHorizontal(activity)) return true;
    else return false;
  }
  
  /**
   * Density ratio computed once from the first context used. For example, densityDpi 320 divided
   * by DENSITY_DEFAULT 160 gives 2.0. Later calls with other contexts reuse this value.
   */
  private static float pixelsPerOneDp;
  private static boolean isDipPixConvInit = false;
  /**
   * Float division keeps fractional densities, such as 240/160 = 1.5. The flag is set first, so
   * this runs only once per process.
   */
  private static void initialisePixDipConv(Context context) {
        isDipPixConvInit = true;
        float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
      pixelsPerOneDp = (densityDpi / DisplayMetrics.DENSITY_DEFAULT);
  }

  /**
   * Adding 0.5 before the int cast rounds to nearest for positive input. For example, 1301 px at
   * 2.0 gives 650.5 + 0.5, which truncates to 651.
   */
  public static int convertPixtoDip(Context context, int pix){
       if(!isDipPixConvInit) initialisePixDipConv(context);
       return (int)(pix / pixelsPerOneDp + 0.5);
  }
  
  /**
   * Same rounding in the other direction. For example, 25 dp at 1.5 gives 37.5 + 0.5, which
   * truncates to 38 px.
   */
  public static int convertDiptoPix(Context context, int dip){
       if(!isDipPixConvInit) initialisePixDipConv(context);
       return (int)(dip * pixelsPerOneDp + 0.5);
  }
  
  /**
   * Only the current width is tested, so the answer can change with rotation. For example,
   * 1920x1200 px at factor 2.0 is 960 dp wide in landscape (true) but 600 dp in portrait (false).
   * Widths of 650 dp and up pass.
   */
  public static boolean isTabletHorizontal(Activity activity)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
        
    Log.d(TAG,"width: "+width);
    Log.d(TAG,"height: "+height);
        
    width = convertPixtoDip(activity, width);
    height = convertPixtoDip(activity, height);
        
    Log.d(TAG,"dp width: "+width);
    Log.d(TAG,"dp height: "+height);
        
    if(width > 649) return true;
    else return false;
  }
    
  /**
   * Passes if either dimension is over 649 dp, so unlike isTabletHorizontal the answer does not
   * depend on rotation. The 1920x1200 px, factor 2.0 device is true both ways because 960 > 649.
   */
  public static boolean isTablet(Activity activity)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
        
    Log.d(TAG,"width: "+width);
    Log.d(TAG,"height: "+height);
        
    width = convertPixtoDip(activity, width);
    height = convertPixtoDip(activity, height);
        
    Log.d(TAG,"dp width: "+width);
    Log.d(TAG,"dp height: "+height);
        
    if(width > 649 || height > 649) return true;
    else return false;
  }
  
  /**
   * Does nothing when already on MainActivity. Otherwise CLEAR_TOP closes any activities stacked
   * above an existing MainActivity in the task, so Home does not pile up copies.
   */
  public static void goToHome(Activity activity)
  {
    Log.d(TAG, "go to Home");

    if(!(activity instanceof MainActivity))
    {
      Intent intent = new Intent(activity, MainActivity.class); 
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(intent);
    }
  }  
  
  public static void goToViewAccount(Activity activity)
  {
    Log.d(TAG, "go to ViewAccount");
    Intent intent = new Intent(activity, ViewAccountActivity.class); 
    activity.startActivity(intent);
  }
  
  /**
   * The extra keys "Hospital" and "ImgLoc" are plain strings. The launched activity can only find
   * the values under these exact keys, so a rename has to match on both sides.
   */
  public static void goToAddSurgery(Activity activity, Hospital h, String imgLoc)
  {
    Log.d(TAG, "go to AddSurgery");
    Intent intent = new Intent(activity, AddSurgeryActivity.class); 
    intent.putExtra("Hospital", h);
    intent.putExtra("ImgLoc", imgLoc);
    activity.startActivity(intent);
  }
  
  public static void goToSearchSurgery(Activity activity, Hospital h)
  {
    Log.d(TAG, "go to SearchSurgery");
    Intent intent = new Intent(activity, SearchSurgeryActivity.class); 
    intent.putExtra("Hospital", h);
    activity.startActivity(intent);
  }
  
  public static void goToExportSurgery(Activity activity, Hospital h)
  {
    Log.d(TAG, "go to ExportSurgery");
    Intent intent = new Intent(activity, ExportSurgeryActivity.class); 
    intent.putExtra("Hospital", h);
    activity.startActivity(intent);
  }
  
  /**
   * Same target as goToAddSurgery but with no image location. It marks the launch with an action
   * string and the extras "actionOnLoad" and "actionSrc", which the target can check to tell a
   * camera start from a normal one.
   */
  public static void goToAddSurgeryCam(Activity activity, Hospital h)
  {
    Log.d(TAG, "go to AddSurgeryCam");
    Intent intent = new Intent(activity, AddSurgeryActivity.class); 
    intent.putExtra("Hospital", h);
    intent.putExtra("actionOnLoad", "addSurgeryCameraButton");
    intent.putExtra("actionSrc", "MenuDrawer");
    intent.setAction("addSurgeryCameraButton");
    activity.startActivity(intent);
  }
    
  public static void goToAddHospital(Activity activity)
  {
    Log.d(TAG, "go to AddHospital");
    Intent intent = new Intent(activity, AddHospitalActivity.class); 
    activity.startActivity(intent);
  }
  
  public static void goToListHospital(Activity activity)
  {
    Log.d(TAG, "go to ListHospital");
    Intent intent = new Intent(activity, ListHospitalActivity.class); 
    activity.startActivity(intent);
  }
  
  public static void goToEditHospital(Activity activity, Hospital h)
  {
    Log.d(TAG, "go to EditHospital");
    Intent intent = new Intent(activity, EditHospitalActivity.class); 
    intent.putExtra("Hospital", h);
    activity.startActivity(intent);
  }
  
  /**
   * The Surgery travels under the key "Surgery", unlike the other screens, which pass a Hospital.
   */
  public static void goToEditSurgery(Activity activity, Surgery s)
  {
    Log.d(TAG, "go to EditSurgery "+activity+" "+s);
    Intent intent = new Intent(activity, EditSurgeryActivity.class); 
    intent.putExtra("Surgery", s);
    activity.startActivity(intent);
  }
  
  public static void goToListSurgery(Activity activity, Hospital h)
  {
    Log.d(TAG, "go to ListSurgery");
    Intent intent = new Intent(activity, ListSurgeryActivity.class); 
    intent.putExtra("Hospital", h);
    activity.startActivity(intent);
  }
  
  /**
   * The search criteria travel as one SearchParam extra rather than as separate fields.
   */
  public static void goToResultSurgery(Activity activity, SearchParam sP)
  {
    Log.d(TAG, "go to goToResultSurgery");
    Intent intent = new Intent(activity, ResultSurgeryActivity.class); 
    intent.putExtra("SearchParam", sP);
    activity.startActivity(intent);
  }
  
  public static void goToMisSurgery(Activity activity, Hospital h)
  {
    Log.d(TAG, "go to MisSurgery");
    Intent intent = new Intent(activity, MisSurgeryActivity.class); 
    intent.putExtra("Hospital", h);
    activity.startActivity(intent);
  }
  
  /**
   * MATCH_DEFAULT_ONLY counts only activities in CATEGORY_DEFAULT, which are the ones an implicit
   * startActivity with this action could open. It returns true when at least one exists.
   */
  public static boolean isIntentAvailable(Context context, String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    List<ResolveInfo> list =
            packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
    if (list.size() > 0) {
        return true;
    } else {
        return false;
    }
  }
  
  public static void showAbout(Activity activity)
  {    
    Intent intent = new Intent(activity, AboutActivity.class);
    activity.startActivity(intent);
  }
  
  public static void showFeedback(Activity activity)
  {    
    Intent intent = new Intent(activity, FeedbackActivity.class);
    activity.startActivity(intent);
  }
  
  /**
   * Posting instead of showing directly means the toast appears only after the current main-thread
   * work ends, even when called on the UI thread. Context and msg stay referenced until then.
   */
  public static void showToast(final Context context, final String msg)
  {
    handler.post(new Runnable() {
        @Override
        public void run() {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    });
  }
  
  /**
   * The store URI is the market_link string resource with the package name appended. NO_HISTORY
   * keeps the store screen off the back stack, and CLEAR_WHEN_TASK_RESET drops it when the task is
   * reset. If no app can view that URI, startActivity throws ActivityNotFoundException.
   */
  public static void showMarket(Context context)
  {
   String appPackageName = context.getResources().getString(R.string.app_package_name);
   String marketUrl = context.getResources().getString(R.string.market_link);
   
   Log.d(TAG,"marketUrl: "+marketUrl);
   Log.d(TAG,"appPackageName: "+appPackageName);
   
   Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl
                               + appPackageName));
     marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                         | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
   context.startActivity(marketIntent);
  }
  
  /**
   * Lists every stored tag in a dialog; choosing one replaces the whole text of the given field.
   * When the first query returns null or nothing, the DAO is seeded with init and queried again
   * before the dialog is built.
   */
  public static void showSurgeryPicTagList(final AutoCompleteTextView autoCompleteTextView, 
      final Activity activity)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.pick_tag);
    final SurgeryPicsTagDAO surgeryPicsTagDAO = new SurgeryPicsTagDAO(activity);
    List<String> surgeryPicsTags = surgeryPicsTagDAO.getAllAsString();
    
    if(surgeryPicsTags == null || surgeryPicsTags.size() == 0)
    {
      surgeryPicsTagDAO.init(activity);
      surgeryPicsTags = surgeryPicsTagDAO.getAllAsString();        
    }
    
    // The anonymous listener can only capture a final variable, and surgeryPicsTags is reassigned
    // above, so a final copy is taken.
    final List<String> _surgeryPicsTags = surgeryPicsTags;
    
    // The array and the list have the same order, so the clicked index which picks the matching
    // tag from the list.
    builder.setItems(surgeryPicsTags.toArray(new String[0]), new DialogInterface.OnClickListener() {
     
     @Override
     public void onClick(DialogInterface dialog, int which) {
       autoCompleteTextView.setText(_surgeryPicsTags.get(which));
     }
    }); 
    
    Dialog dialog = builder.create();
    dialog.show();
  }
  
  
  /**
   * Builds a zoomable photo with an editable tag field prefilled from sp. Tag edits stay in the
   * returned view; this method stores nothing. The null parent means the layout root's own layout_
   * attributes are not applied.
   */
  public static View createViewForImageWithTag(final SurgeryPics sp, final Activity activity)
  {
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.view_photo_with_tag, null);
    ImageView imageView = (ImageView) view.findViewById(R.id.image);
        
    String loc = sp.getPicLoc();
    setBitMap(loc, imageView);    
    
    // The attacher is not kept in a variable; it is created so that zoom and pan get hooked onto
    // the image view.
    new PhotoViewAttacher(imageView);
    
    final AutoCompleteTextView tagTextView = (AutoCompleteTextView) view
                    .findViewById(R.id.tagAutoCompleteTextView);
    
    if (sp.getPicTag() != null) {
        tagTextView.setText(sp.getPicTag());
            
    }
    
    // Sets the tag text to a dark framework colour so it is readable regardless of the surrounding
    // theme.
    int colorBlack = activity.getResources().getColor(android.R.color.primary_text_light);
    tagTextView.setTextColor(colorBlack);
    
    ImageButton openImageButton = (ImageButton) view.findViewById(R.id.openImageButton);
    openImageButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The path is read again at click time. An unreadable or missing file makes the button
            // do nothing.
            File file = new File(sp.getPicLoc());
            if (file.canRead()) {
                Intent picIntent = new Intent(android.content.Intent.ACTION_VIEW);
                picIntent.setDataAndType(Uri.fromFile(file), "image/*");
                activity.startActivity(picIntent);
            }
        }
    });
    
    ImageButton picTag = (ImageButton) view.findViewById(R.id.tagImageButton);
    picTag.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showSurgeryPicTagList(tagTextView, activity);
        }
    });
    return view;
  }
  
  /**
   * inSampleSize 2 decodes at half width and height, a quarter of the pixels: 3264x2448 becomes
   * 1632x1224. inPurgeable lets older platforms reclaim the pixel memory. A bad argument is logged
   * and leaves the view untouched. Out of memory triggers one retry at 4 (816x612); a second
   * failure is only logged.
   */
  public static void setBitMap(String loc, ImageView imageView)
  {
    Bitmap myBitmap;
    BitmapFactory.Options options = new BitmapFactory.Options();
    
    options.inSampleSize = 2;
    options.inPurgeable = true;
    
    try
    {
      myBitmap = BitmapFactory.decodeFile(loc, options);
      imageView.setImageBitmap(myBitmap);
    }
    catch (IllegalArgumentException exception)
    {
      Log.e(TAG, "Illegal argument exception." + exception);
    }
    catch (OutOfMemoryError e)
    {
      Log.e(TAG, "1st Out of memory error :(" + e);
      
      // Retry once with a smaller sample
      options.inSampleSize = 4;
      // Dropping the current bitmap first lets its memory be reclaimed before the retry decodes
      // again.
      imageView.setImageBitmap(null);
      System.gc();
      
      try
      {
        myBitmap = BitmapFactory.decodeFile(loc, options);
        imageView.setImageBitmap(myBitmap);
      }
      catch (OutOfMemoryError ee)
      {
        Log.e(TAG, "2nd Out of memory error :(" + ee);
      }      
    }
  }
  
  /**
   * Same layout as the tagged view, with the tag field and tag button hidden. INVISIBLE keeps
   * their space, so both photo views line up alike. The open button uses the given path directly.
   */
  public static View createViewForImage(final String loc, final Activity activity)
  {
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.view_photo_with_tag, null);
    ImageView imageView = (ImageView) view.findViewById(R.id.image);
    
    setBitMap(loc, imageView);
        
    new PhotoViewAttacher(imageView);
    
    AutoCompleteTextView tagTextView = (AutoCompleteTextView) view
                    .findViewById(R.id.tagAutoCompleteTextView);
    tagTextView.setVisibility(View.INVISIBLE);
    
    ImageButton openImageButton = (ImageButton) view.findViewById(R.id.openImageButton);
    openImageButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File file = new File(loc);
            if (file.canRead()) {
                Intent picIntent = new Intent(android.content.Intent.ACTION_VIEW);
                picIntent.setDataAndType(Uri.fromFile(file), "image/*");
                activity.startActivity(picIntent);
            }
        }
    });
    
    ImageButton picTag = (ImageButton) view.findViewById(R.id.tagImageButton);
    picTag.setVisibility(View.INVISIBLE);
    
    return view;
  }
  
}
