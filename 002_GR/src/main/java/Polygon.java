import java.util.Enumeration;
import java.util.Vector;

/** a face of a polygon surface (Surface): its Vertex objects in face order */
public class Polygon{
	private Vector vertices;
	public Vector getVertices(){return(vertices);}
	public String toString(){
		String s=new String();
		Enumeration e=vertices.elements();
		while(e.hasMoreElements()){
			int[] c=((Vertex)e.nextElement()).getCoords();
			s+="("+c[0]+" "+c[1]+" "+c[2]+")";
		}
		return(s);
	}
	public Polygon(Vector v){vertices=v;}
}
