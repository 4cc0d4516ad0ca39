/*
 * Holds a list of Polygon faces and writes them as an OFF mesh. getVertices gathers the distinct
 * vertices in order of first appearance. writeOFF prints that list, then each face as its vertex
 * count followed by indices into the same list.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class Surface{
	private Vector faces;
	public Vector getFaces(){return(faces);}
	public void setFaces(Vector f){faces=f;}
	public Vector getVertices(){
		Vector vertices=new Vector();
		Enumeration e=faces.elements();
		while(e.hasMoreElements()){
			Vector face_verts=((Polygon)e.nextElement()).getVertices();
			Enumeration f=face_verts.elements();
			while(f.hasMoreElements()){
				Vertex vertex=(Vertex)f.nextElement();
				// indexOf compares with equals and scans the whole list, so collecting grows
				// quadratically with vertex count.
				if(vertices.indexOf(vertex)==-1)vertices.addElement(vertex);
			}
		}
		return(vertices);
	}
	public void writeOFF(PrintWriter pw)throws IOException{
		pw.println("OFF");
		Vector vertices=getVertices();
		// The third count is written as three times the face count.
		pw.println(""+vertices.size()+" "+" "+faces.size()+" "+(3*faces.size()));
		Enumeration v=vertices.elements();
		while(v.hasMoreElements()){
			int[] c=((Vertex)v.nextElement()).getCoords();
			pw.println(""+c[0]+" "+c[1]+" "+c[2]);
		}
		Enumeration f=faces.elements();
		while(f.hasMoreElements()){
			Vector pV=((Polygon)f.nextElement()).getVertices();
			pw.print(pV.size());
			Enumeration v1=pV.elements();
			while(v1.hasMoreElements())
				pw.print(" "+vertices.indexOf((Vertex)v1.nextElement()));
			pw.println();
		}
	}
	public String toString(){
		String s=new String();
		Enumeration e=faces.elements();
		while(e.hasMoreElements()) s+=((Polygon)e.nextElement())+"\n";
		return(s);
	}
	public Surface(){faces=new Vector();}
	public Surface(Vector f){faces=f;}
}
