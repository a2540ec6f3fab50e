/*
 * Maps a stop to the Intent that opens it, chosen by comparing the stop's view string without
 * regard to case. Custom view names from resources are tried first, so they can override any
 * built-in view. After that comes a fixed chain of built-in views, most of which open a stop
 * activity with the stop id in the "stop" extra. HTML and URL stops may open an external browser
 * instead, and "poi custom" stops pick their target from a uuid property. The method returns null
 * when nothing matches, which StopActivity.openStop turns into false.
 */
package com.aldenor.orpheodroidui.stop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.ar.StopARActivity;
import com.aldenor.orpheodroidui.stop.card.StopCardActivity;
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.MatchingActivity;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.interactive.StopInteractiveActivity;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.orpheodroidui.stop.m360.Stop360Activity;
import com.aldenor.orpheodroidui.stop.next.StopNextActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidui.stop.poilist.StopPoiListActivity;
import com.aldenor.orpheodroidui.stop.poimap.StopPoiMapActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzPuzzleActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.orpheodroidui.stop.unity.StopUnityActivity;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;
import com.aldenor.orpheodroidui.usermanual.UserManualActivity;

public class StopIntentFactory {

    /**
     * stop must be non-null and have a non-null view, because the built-in chain calls
     * getView().equalsIgnoreCase directly.
     */
    public static Intent createStopActivityIntent(Activity activity, Stop stop) {

        Intent intent = null;

        /************************************************
         *  Custom stop views from resources array
         ************************************************/

        String[] customStopViewNames = activity.getResources()
                .getStringArray(R.array.custom_stop_view_names);

        // The two resource arrays are parallel: the name at index i opens the class named at index
        // i. The class array therefore needs at least as many entries as the name array.
        String[] customStopActivityClasses = activity.getResources()
                .getStringArray(R.array.custom_stop_activity_classes);

        if(customStopActivityClasses.length > 0 && customStopViewNames.length > 0) {

            int i = 0;

            for(String customStopViewName : customStopViewNames) {

                if(customStopViewName!=null &&
                        customStopViewName.equalsIgnoreCase(stop.getView())) {

                    // A class name that fails to load is printed, and the search goes on to later
                    // names and then to the built-in views.
                    try {
                        Class<?> customActivityClass =
                                Class.forName(customStopActivityClasses[i]);

                        intent = new Intent(activity, customActivityClass);

                        intent.putExtra("stop", stop.getId());

                        return intent;

                    } catch(ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // i advances for every name, matched or not, so it stays aligned with the class
                // array.
                i++;
            }
        }
        
        // List, Poi List, Group and List Item all open the same POI list screen.
        if(stop.getView().equalsIgnoreCase("List") ||
                stop.getView().equalsIgnoreCase("Poi List") ||
                stop.getView().equalsIgnoreCase("Group") ||
                stop.getView().equalsIgnoreCase("List Item")) {

            intent = new Intent(activity, StopPoiListActivity.class);
            intent.putExtra("stop", stop.getId());

            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi MAP")) {

            intent = new Intent(activity, StopPoiMapActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi Interactive")) {

            intent = new Intent(activity, StopInteractiveActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi AUDIO")) {

            intent = new Intent(activity, StopAudioActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi CARD")) {
            intent = new Intent(activity, StopCardActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if(stop.getView().equalsIgnoreCase("Poi SLIDESHOW")) {
            intent = new Intent(activity, StopSlideShowActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if(stop.getView().equalsIgnoreCase("Poi VIDEO")) {

            intent = new Intent(activity, StopVideoActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi AR")) {
            intent = new Intent(activity, StopARActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if(stop.getView().equalsIgnoreCase("Poi KRPANO")) {
            intent = new Intent(activity, StopKRPANOActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if(stop.getView().equalsIgnoreCase("Poi 360")) {
            intent = new Intent(activity, Stop360Activity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if(stop.getView().equalsIgnoreCase("Poi VIDEO 360")) {
            intent = new Intent(activity, StopVideo360Activity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if(stop.getView().equalsIgnoreCase("Poi HTML") ||
                stop.getView().equalsIgnoreCase("Poi URL")) {


            // When url_open_external_browser is set, an ACTION_VIEW intent is returned for
            // url_android if present, otherwise for url. No stop extra is added.
            if(TourMLManager.getInstance().isProperty(
                    stop, "url_open_external_browser")) {

                String url;

                String urlAndroid = TourMLManager.getInstance().getProperty(
                        stop, "url_android");

                if(urlAndroid == null) {
                    url = TourMLManager.getInstance().getProperty(
                            stop, "url");
                } else {
                    url = urlAndroid;
                }
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                try {
                    // The HTML activity is named by the intent_stop_html string resource. If that
                    // class cannot be loaded, this branch falls through to the final return of
                    // null.
                    Class<?> htmlActivityClass =
                            Class.forName(activity
                                    .getResources()
                                    .getString(R.string.intent_stop_html));

                    intent = new Intent(activity, htmlActivityClass);
                    intent.putExtra("stop", stop.getId());
                    return intent;

                } catch(ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

        } else if(stop.getView().equalsIgnoreCase("Poi QUIZZ (Texts)")) {

            intent = new Intent(activity, StopQuizzTextsActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi QUIZZ (Images)")) {

            intent = new Intent(activity, StopQuizzImagesActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi QUIZZ (Matching)")) {

            // MatchingActivity builds its own intent from the stop id, and the "stop" extra is
            // added on top of what getCallingIntent sets.
            intent = MatchingActivity.Companion.getCallingIntent(activity, stop.getId());
            intent.putExtra("stop", stop.getId());
            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi QUIZZ (Puzzle)")) {

            intent = new Intent(activity, StopQuizzPuzzleActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;

        }  else if(stop.getView().equalsIgnoreCase("poi flip images") ||
                stop.getView().equalsIgnoreCase("poi flip image")) {

            intent = new Intent(activity, StopFlipImagesActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
            
        } else if(stop.getView().equalsIgnoreCase("poi custom")) {

            if(stop.getPropertySet() != null &&
                    stop.getPropertySet().getList() != null) {

                // Properties are scanned in order, and the first custom_poi_uuid with a recognised
                // value decides the target. Unrecognised values let the scan continue; if nothing
                // matches, the method falls through to return null.
                for(Property property : stop.getPropertySet().getList()) {
                    
                    if(property.getName().equalsIgnoreCase("custom_poi_uuid")) {

                        String customPoiUuid = property.getProperty();

                        if(customPoiUuid != null) {

                            // Custom POI opening the Unity stop
                            if(customPoiUuid.equalsIgnoreCase("123456789")) {
                                // The Unity stop opens with CLEAR_TOP and NEW_TASK and receives
                                // the stop title as poi_name rather than a stop id.
                                intent = new Intent(activity, StopUnityActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("poi_name", stop.getTitle());
                                return intent;
                            } else if(customPoiUuid.equalsIgnoreCase("poi_redirect_user_manual")) {

                                 // The user manual opens with no extras.
                                 return  new Intent(activity, UserManualActivity.class);

                            } else if(customPoiUuid.equalsIgnoreCase("poi_redirect_languages")) {

                                intent = new Intent(activity, LanguagesActivity.class);
                                intent.putExtra("languages_force_display", true);
                                // The calling activity is finished here, while the intent is being
                                // built, not when the returned intent is started.
                                activity.finish();
                                return intent;
                            }
                        }
                    }
                }
            }
            
        }
        
        else if(stop.getView().equalsIgnoreCase("Poi YOUTUBE")) {

            intent = new Intent(activity, StopYoutubeActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi ALARM")) {

            intent = new Intent(activity, AlarmActivity.class);
            // Alarm stops open with CLEAR_TOP and NEW_TASK, like the Unity stop.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("stop", stop.getId());
            return intent;

        } else if(stop.getView().equalsIgnoreCase("Poi NEXT")) {

            intent = new Intent(activity, StopNextActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;

        }


        // if stop view not taken into account
        return null;
    }
}
