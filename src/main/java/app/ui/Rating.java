package app.ui;

import org.json.JSONObject;

public final class Rating {

	/** Average rating from all users. */
	public double average;
	/** Number of ratings used to calculate the average. */
	public int ratingCount;
	/** This user's rating, or 0 when not rated yet. */
	public int myRating;

	// Reads a rating from a JSON object whose nulls become zeroes.
	public static Rating fromJson(JSONObject data) {
		Rating result = new Rating();
		// A JSON null average or own rating reads as 0; a missing or non-numeric count also reads
		// as 0.
		result.average = data.isNull("rating") ? 0 : data.optDouble("rating", 0);
		result.ratingCount = data.optInt("ratings", 0);
		result.myRating = data.isNull("mine") ? 0 : data.optInt("mine", 0);
		return result;
	}

}
