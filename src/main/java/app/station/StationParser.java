/*
 * Downloads the station XML feed, walks it with a pull parser and fills StationCache with one
 * Station per st element, returning true only when END_DOCUMENT is reached. A ver element is
 * compared with the version kept in the default SharedPreferences, so an unchanged feed stops
 * parsing early unless refreshVar is 0. The cache is cleared only after the stream has opened, so
 * a failed connection leaves the previous list in place.
 */
package app.station;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norlemex.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parse radio station xml
 */
public class StationParser {

	/**
	 * Download Xml data from server and fill the station cache
	 * @return true when the whole document was parsed
	 */
	public static boolean refreshStations(Context context, int refreshVar,String s) {

		boolean validXml = false;

		String xmlUrl = "";
		int versionCode = Build.VERSION.SDK_INT;
		// API level 25 and above fetch over https and older levels over http; both prepend the
		// scheme to the same scheme-less string resource.
		if (versionCode >= 25) {
			xmlUrl = context.getResources().getString(R.string.xmlurl);
			xmlUrl = "https:" + xmlUrl;
		} else {
			xmlUrl = context.getResources().getString(R.string.xmlurl);
			xmlUrl = "http:" + xmlUrl;
		}// end of else

		URL url = null;
		XmlPullParser parser = null;
		InputStream stream = null;
		try {
			url = new URL(xmlUrl);
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			parser = factory.newPullParser();
			stream = url.openStream();
			parser.setInput(stream, null);
			StationCache.clearStations();
		} catch (MalformedURLException e) {
			return validXml;
		} catch (XmlPullParserException e) {
			return validXml;
		} catch (IOException e) {
			return validXml;
		}

		Station station;
		// parse the xml
		while (true) {
			try {
				if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					validXml = true;
					break;
				}
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (tag.equals("ver")) {

						// new xml version is not same, contineu
						// else abort parsing.
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(context);
						String xmlver = parser.getAttributeValue(0).trim();

						// Parsing goes on when the feed version differs from the stored one, whose
						// default "-1" lets a first run through, or when refreshVar is 0; the new
						// version is saved before any later st element is read.
						if (!xmlver.equals(prefs.getString("xmlver", "-1"))||refreshVar==0) {
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString("xmlver", parser
									.getAttributeValue(0).trim());
							edit.commit();
						} else {
							stream.close();
							// Returns false with the cache already cleared, holding only stations
							// read before the ver element.
							return validXml;
						}
					}

					if (tag.equals("st")) {
						station = new Station();
						try {
							// Attributes are read by position 0 to 4, not by name; a failed read
							// is swallowed and leaves that field empty. The first value gets "
							// kbps" appended, so "128" becomes "128 kbps".
							String k = parser.getAttributeValue(0).trim();
							station.setDial(k + " kbps");
						} catch (Exception r) {
						}
						try {
							String k = parser.getAttributeValue(1).trim();
							station.setName(k);
						} catch (Exception r) {
						}
						
						try {
							String k = parser.getAttributeValue(2).trim();
							station.setStreaming(k);
						} catch (Exception r) {
						}
						try {
							String k = parser.getAttributeValue(3).trim();
							station.setGenre(k);
						} catch (Exception r) {
						}
						try {
							String k = parser.getAttributeValue(4).trim();
							station.setImage(k);
						} catch (Exception r) {
						}

						StationCache.addStation(station);
						StationCache.iterateStations();

					}
				}
				parser.next();
			} catch (XmlPullParserException e) {
				// A parse or read error ends the loop with validXml still false, while stations
				// already added stay in the cache.
				break;
			} catch (IOException e) {
				break;
			}
		}
		try {
			stream.close();
		} catch (IOException e) {
		}
		return validXml;

	}
}
