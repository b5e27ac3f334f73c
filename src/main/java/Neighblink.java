/**
 * A link between two close fields, by index, weighted by coef.
 */
public class Neighblink {
	public int c1;
	public int c2;
	public double coef;

	/**
	 * Stores both indexes in the order given, with no check that they differ.
	 */
	public Neighblink(int c1, int c2, double coef) {
		this.c1 = c1;
		this.c2 = c2;
		this.coef = coef;
	}
}
