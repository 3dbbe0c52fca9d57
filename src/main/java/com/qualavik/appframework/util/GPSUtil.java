package com.qualavik.appframework.util;

/**
 * The shared builder makes convert depend on its synchronized modifier. Removing it would let
 * threads overwrite each other's output.
 */
public class GPSUtil {
    private static StringBuilder sb = new StringBuilder(20);

    /**
     * Returns the reference for latitude. ( N/S )
     *
     * @param latitude
     * @return reference for latitude in exif format ( N/S )
     */
    public static String latitudeRef(final double latitude) {
        final String ref;
        if (latitude < 0.0) {
            ref = "S";
        } else {
            ref = "N";
        }
        return ref;
    }

    /**
     * Returns the reference for longitude. ( W/E )
     *
     * @param longitude
     * @return reference for longitude in exif format ( W/E )
     */
    public static String longitudeRef(final double longitude) {
        final String ref;
        if (longitude < 0.0) {
            ref = "W";
        } else {
            ref = "E";
        }
        return ref;
    }

    /*
     * Convert latitude into DMS (degree minute second) format. For instance<br/>
     * -79.948862 becomes<br/> 79/1,56/1,55903/1000<br/> It works for latitude
     * and longitude.
     */
    public static final synchronized String convert(final double x) {
        // The sign is dropped here, so the hemisphere must come from latitudeRef or longitudeRef.
        double coordinate = Math.abs(x);
        final int degree = (int) coordinate;
        coordinate *= 60;
        coordinate -= degree * 60.0d;
        final int minute = (int) coordinate;
        coordinate *= 60;
        coordinate -= minute * 60.0d;
        // Example: 0.93172 min left over gives 55.9032 s, stored as 55903 thousandths.
        final int second = (int) (coordinate * 1000.0d);

		sb.setLength(0);
		sb.append(degree);
		sb.append("/1,");
		sb.append(minute);
		sb.append("/1,");
		sb.append(second);
		// e.g. "79/1,56/1,55903/1000".
		sb.append("/1000");

		return sb.toString();
    }
}
