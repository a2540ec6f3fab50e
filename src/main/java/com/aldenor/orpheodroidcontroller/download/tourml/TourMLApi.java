package com.aldenor.orpheodroidcontroller.download.tourml;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourMLRef;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Fetches TourML XML documents over HTTP on AsyncTasks and hands the parsed object to a
 * TourMLApiHandler on the UI thread. Each call overwrites `task`, so the field holds only the
 * latest request.
 */
public class TourMLApi {

    private ReadURLXML task;
    private String TAG = "DEBUG";

    private static class Constants {
        private static String XML_TYPE_APPLICATION = "application";
        private static String XML_TYPE_TOUR = "tour";
        private static String XML_TYPE_TOURSET = "tourset";
    }

    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static int READ_XML_TIMEOUT = 10000; // 10 seconds

    /**
     * Download the application description of a specific url
     * @param url the url of the application description
     * @param apiHandler the handler called when the request is completed
     */
    public void getApplication(String url, TourMLApiHandler apiHandler){

        task = new ReadURLXML(apiHandler, url, Constants.XML_TYPE_APPLICATION);

        // From Honeycomb on, SERIAL_EXECUTOR runs the downloads one after another; older versions
        // fall back to execute().
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Download a specific tour of a specific url
     * @param url the url of the tour
     * @param apiHandler the handler called when the request is completed
     */
    public void getTour(String url, TourMLApiHandler apiHandler){

        task = new ReadURLXML(apiHandler, url, Constants.XML_TYPE_TOUR);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Download the tourset of a specific url
     * @param url the url of the tourset
     * @param apiHandler the handler called when the request is completed
     */
    public void getTourSet(String url, TourMLApiHandler apiHandler){

        task = new ReadURLXML(apiHandler, url, Constants.XML_TYPE_TOURSET);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private int nbTourRead = 0;
    private List<Tour> tours = new ArrayList<>();
    /**
     * Download all tours of a specific tourset
     * @param tourset the tourset to download
     * @param apiHandler the handler called when all the tours are downloaded
     */
    public void getTours(final TourSet tourset, final TourMLApiHandler apiHandler) {

        // Reset on every call. The anonymous handlers below share these fields, so track only one
        // batch per instance at a time.
        nbTourRead = 0;
        tours = new ArrayList<>();

        for (TourMLRef tourRef : tourset.getListTour()) {

            String url = tourRef.getUri();

            task = new ReadURLXML(new TourMLApiHandler() {
                @Override
                public void onGetTour(Tour tour) {
                    nbTourRead++;
                    Log.e(TAG, "onGetTour "+nbTourRead);
                    tours.add(tour);
                    // onGetTours fires only once every tour of the set has arrived. A failed tour
                    // is passed to onFailure, and onGetTours is then not called. With an empty
                    // tour list no request starts and it is never called either.
                    if(tours.size() == tourset.getListTour().size()){
                        // all tours are download
                        apiHandler.onGetTours(tours);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    Log.e(TAG, "error "+e.getMessage());
                    apiHandler.onFailure(e);
                }
            }, url, Constants.XML_TYPE_TOUR);

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    private class ReadURLXML extends AsyncTask<String, Integer, Object> {

        private URL url;
        private String type;
        private TourMLApiHandler handler;
        private Throwable error;

        /**
         * On a malformed URL, onFailure is called at once from the caller's thread, `url` stays
         * null and the task is cancelled, so running it reports nothing more.
         */
        public ReadURLXML(TourMLApiHandler handler, String url, String type) {
            this.handler = handler;
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                handler.onFailure(new Throwable("MalformedURLException : " + url));
                cancel(false);
            }
            this.type = type;
        }

        /**
         * Returns the parsed model object. Returns null with `error` set when the request or the
         * parsing fails.
         */
        protected Object  doInBackground(String... urls) {

            Log.e(TAG, "parse url " + url + " / for type " + type);
            InputStream in = null;
            try {

                //open a stream from the URL
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                //Set timeout of 10 seconds for fetching files
                urlConnection.setConnectTimeout(READ_XML_TIMEOUT);
                urlConnection.setReadTimeout(READ_XML_TIMEOUT);

                // Any status other than 200 is reported as missing through `error` in
                // onPostExecute.
                if (urlConnection.getResponseCode() != 200) {
                    error = new Throwable(url + " : file not found on remote server");
                    return null;
                }

                in = new BufferedInputStream(urlConnection.getInputStream());

//================READ XML WITHOUT STRICT ATTRIBUTES================
                Serializer serializer = new Persister();

                Log.e(TAG, "type = ?");

                // `==` compares references. It matches because every caller passes the Constants
                // fields themselves.
                if( type == Constants.XML_TYPE_APPLICATION ){
                    Log.e(TAG, "XML_TYPE_APPLICATION");

                    //Read the file an put it in application object
                    Application application = serializer.read(Application.class, in, false);

                    if (in != null) {
                        in.close();
                    }

                    Log.e(TAG, "return application");
                    return application;
                }else if(type == Constants.XML_TYPE_TOURSET){
                    Log.e(TAG, "XML_TYPE_TOURSET");

                    TourSet tourSet = serializer.read(TourSet.class, in, false);

                    if (in != null) {
                        in.close();
                    }

                    return tourSet;
                }else if(type == Constants.XML_TYPE_TOUR){
                    Log.e(TAG, "XML_TYPE_TOUR");

                    Tour tour = serializer.read(Tour.class, in, false);

                    if (in != null) {
                        in.close();
                    }

                    return tour;
                }else{
                    // Returns null without setting `error`, so onPostExecute reports an
                    // undetermined type.
                    Log.e(TAG, "no type found");
                }


            } catch (SocketTimeoutException e1) {
                // Timeouts and other exceptions are kept in `error` and the stream is closed. The
                // task then returns null.
                error = new Error(e1);

                try{
                    //close stream
                    if(in != null){
                        in.close();
                    }

                }catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                error = new Error(e);

                try{
                    //close stream
                    if(in != null){
                        in.close();
                    }

                }catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            return null;

        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(Object object) {

            super.onPostExecute(object);

            // Runs on the UI thread. A stored error takes precedence over any returned object.
            if (error != null) {
                handler.onFailure(error);
                return;
            }

            // Dispatches on the runtime class. A null result with no error ends in the last
            // branch.
            if (object instanceof Application) {
                handler.onGetApplication((Application)object);
            } else if (object instanceof TourSet) {
                handler.onGetTourSet((TourSet)object);
            } else if (object instanceof Tour) {
                handler.onGetTour((Tour)object);
            } else {
                handler.onFailure(new Error("Unable to determine type of object parsed"));
            }

        }

    }
}
