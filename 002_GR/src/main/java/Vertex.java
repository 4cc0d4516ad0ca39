/** a point of a polygon surface (Surface); faces share Vertex objects */
public class Vertex{
	private int[] coords;
	public int[] getCoords(){return(coords);}
	public Vertex(int x,int y,int z){coords=new int[]{x,y,z};}
}
