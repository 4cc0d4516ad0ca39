/**
 * Orders point entries by their distance, ascending, so that sorting a list brings the nearest
 * points first.
 */
class DD implements Comparable{
    int index;
    double dist;
    public int compareTo(Object o){
	DD other = (DD) o;
	if(dist < other.dist) return -1;
	if(dist > other.dist) return 1;
	return 0;
    }
    public DD(int index, double dist){
        this.index = index;
        this.dist = dist;
    }
}
