package tud.ke.optimizer.util;

/**
 * A named value, such as one parameter of a point in the search space.
 */
public class Pair<A, B> {

	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	@Override
	public String toString() {
		return a + "=" + b;
	}
}
