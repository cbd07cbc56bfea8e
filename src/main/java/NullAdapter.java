/**
 * Empty class with no state; an instance is the match screen's initScreen argument.
 */
public class NullAdapter {

	public NullAdapter() {
	}
}
