/**
 * The centroid of one field: its gid and coordinates.
 */
public class Centroid {
	public int id;
	public double x;
	public double y;

	/**
	 * Stores the arguments as given, with no check on range or units.
	 */
	public Centroid(int id, double x, double y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
