/**
 * Checked exception type that carries an optional message to its caller.
 */
public class ConvexHullException extends Exception{
	public ConvexHullException(){super();}
	public ConvexHullException(String msg){super(msg);}
}
