/*
 * Builds the home-screen widget for this app: on each update, every instance of this provider gets
 * the same layout with three click targets. The logo and name open the main screen. The camera and
 * case-sheet icons open AddSurgeryActivity with extras that tell it which add action to start, and
 * mark the request as coming from the widget.
 */
package com.dordetix.surgerytracker.core.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dordetix.surgerytracker.core.AddSurgeryActivity;
import com.dordetix.surgerytracker.core.MainActivity;
import com.dordetix.surgerytracker.core.R;

public class SurgeryTrackerWidgetProvider extends AppWidgetProvider
{  
     @Override  
     public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {  
         ComponentName thisWidget = new ComponentName(context,  
                   SurgeryTrackerWidgetProvider.class);  
           
          // Ids are read back from the manager for this provider class instead of using the
          // appWidgetIds argument, so every placed instance is refreshed, not only the ones named
          // in this update.
          int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);  
          for(int widgetId: allWidgetIds)
          {  
               //remote views are first created by providing the package name of   
               //our application and by referencing the layout    
               RemoteViews remoteViews = new RemoteViews(context.getPackageName(),  
                       R.layout.widget_layout_1);  
           
               //Register an onClickListener  
               Intent intent = new Intent(context, MainActivity.class);  
           
               PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,  
                     intent, 0);
               
               remoteViews.setOnClickPendingIntent(R.id.widget_logo, pendingIntent);
               remoteViews.setOnClickPendingIntent(R.id.widget_name, pendingIntent);
               
               //On Camera logo Click
               Intent addIntent = new Intent(context, AddSurgeryActivity.class);                      
               addIntent.putExtra("actionOnLoad", "addSurgeryCameraButton");
               addIntent.putExtra("actionSrc", "Widget");
               // The two AddSurgeryActivity intents get different actions because PendingIntent
               // matching ignores extras. With the same request code 0 and no flags, an identical
               // action would make the second getActivity hand back the first PendingIntent, and
               // both icons would carry the camera extras.
               addIntent.setAction("addSurgeryCameraButton");
               pendingIntent = PendingIntent.getActivity(context, 0,  
                       addIntent, 0);               
               remoteViews.setOnClickPendingIntent(R.id.widget_camera_logo, pendingIntent);
               
               //On CaseSheet logo Click
               addIntent = new Intent(context, AddSurgeryActivity.class);                      
               addIntent.putExtra("actionOnLoad", "addSurgeryButton");
               addIntent.putExtra("actionSrc", "Widget");
               addIntent.setAction("addSurgeryButton");
               pendingIntent = PendingIntent.getActivity(context, 0,  
                       addIntent, 0);               
               remoteViews.setOnClickPendingIntent(R.id.widget_casesheet_logo, pendingIntent);
               
               appWidgetManager.updateAppWidget(widgetId, remoteViews);  
          }  
           
     }  
}
