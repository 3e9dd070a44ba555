/*
 * Parses an XML string on a background thread into TrackEntry items and hands the list to a weakly
 * held listener on the UI thread. Text inside a pt element sets the label of the entry being
 * built. Text inside an st element sets its timestamp and completes it, so one entry is produced
 * per st element. On a parse error the handler receives the exception with the raw input, and the
 * listener receives null.
 */
package com.brimenex.mctstracker.maptrack;

import android.os.AsyncTask;

import app.analytics.BusPredictionsEvent;
import util.TextUtil;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class XmlRouteParseTask extends AsyncTask<String, Void, List<TrackEntry>> {
    public interface ParseResultListener {
        void onParsed(List<TrackEntry> result);
    }
    private final BusPredictionsEvent errorHandler;
    private final WeakReference<ParseResultListener> listenerRef;
    public XmlRouteParseTask(ParseResultListener listener, BusPredictionsEvent errorHandler) {
        this.listenerRef = new WeakReference<>(listener);
        this.errorHandler = errorHandler;
    }
    @Override
    protected List<TrackEntry> doInBackground(String... xmlStrings) {
        // Name of the innermost open tag; reset to empty on any end tag, so whitespace between
        // elements matches neither pt nor st.
        String curTag = "";
        ArrayList<TrackEntry> trackerEntries = new ArrayList<>();
        StringReader xmlReader = null;
        try {
            //Create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            //make the factory namespace aware
            pullParserFactory.setNamespaceAware(true);
            //Create a new XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();
            xmlReader = new StringReader(xmlStrings[0]);
            parser.setInput(xmlReader);
            //Get the first event type
            int event = parser.getEventType();
            // One entry is filled at a time: a second pt before an st overwrites the label, and a
            // trailing pt with no st is dropped.
            TrackEntry entry = new TrackEntry();
            //While not reached the end of the document
            while (event != XmlPullParser.END_DOCUMENT) {
                if(event == XmlPullParser.START_TAG)
                    curTag = parser.getName();
                else if(event == XmlPullParser.END_TAG)
                    curTag = "";
                else if(event == XmlPullParser.TEXT) {
                    if(curTag.equalsIgnoreCase("pt")) {
                        entry.label = parser.getText();

                    } else if(curTag.equalsIgnoreCase("st")) {
                        // An st completes the entry even with no preceding pt, leaving its label
                        // null.
                        entry.timestamp = TextUtil.parseTime(parser.getText());
                        trackerEntries.add(entry);
                        entry = new TrackEntry();
                    }
                }
                event = parser.next();
            }
            return trackerEntries;
        } catch (Exception xe) {
            // Reports the failure with the raw input, then falls through to return null.
            errorHandler.reportParseError(xe, xmlStrings[0]);
        } finally {
            if(xmlReader != null)
                xmlReader.close();
        }
        return null;
    }
    @Override
    protected void onPostExecute(List<TrackEntry> trackEntries) {
        super.onPostExecute(trackEntries);
        // If the listener has been collected, the result is dropped.
        ParseResultListener listener = listenerRef.get();
        if (listener != null) {
            listener.onParsed(trackEntries);
        }
    }
}
