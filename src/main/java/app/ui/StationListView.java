/*
 * Callbacks a station list screen implements to show full lists, appended pages, progress, errors
 * or an empty state.
 */
package app.ui;

import java.util.Vector;

import app.station.Station;

public interface StationListView {
    void showStations(Vector<Station> stations);
    void showStationPage(Vector<Station> batch, int oldSize, int newSize);
    void showProgress();
    void hideProgress();
    void showError();
    void showEmptyState();
}
