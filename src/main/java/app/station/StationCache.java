/*
 * Keeps one process-wide static list of stations that the XML parser clears and then appends to;
 * getStations hands out the live Vector itself, so later changes show through it.
 */
package app.station;

import java.util.Vector;

public class StationCache
{
    private static Vector<Station> stations = new Vector<Station>();
    private static Vector<Station> fbstations = new Vector<Station>();
    
    public static Vector<Station> getStations() {
		return stations;
	}

	public static void iterateStations() {
		for(Station s: stations)
		{
		}
	}
	public static void clearStations()
	{
		stations.removeAllElements();
	}
	public static void addStation(Station s)
	{
		stations.addElement(s);
	}
}
