/*
 * Immutable holder for five text tags. The tag tasks build it and pass it to a TrackInfoCallback,
 * which gets null instead when nothing was read.
 */
package com.mivorio.dev722938.app833853;

/**
 * The tags of an audio file, as AssetInfoTask and StreamInfoTask read them. A tag the file lacks is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
