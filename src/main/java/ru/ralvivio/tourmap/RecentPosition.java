package ru.ralvivio.tourmap;

/**
 * A place in the recent list: its position and how often it was chosen.
 */
class RecentPosition
{
	public double latitude;
	public double longitude;
	public int visits;

	public RecentPosition(double latitude, double longitude, int visits)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.visits = visits;
	}
}
