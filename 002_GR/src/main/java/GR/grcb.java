package GR;

/** callback invoked with a gr */
abstract public interface grcb {
	/**
	 * It has a single abstract method, so a lambda or anonymous class can supply it.
	 */
	void call(gr g);
}
