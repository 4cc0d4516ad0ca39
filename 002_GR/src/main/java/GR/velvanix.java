package GR;

/**
 * Interface with init and finit plus two calls that each return a gr array.
 */
public interface velvanix
{
   /** init things */
   public void init();
   
   /** finit things */
   public void finit();

   /** open a complete directory of data */
   public gr[] openc();

   /** open the data whose names contain the substring. */
   public gr[] nopenc(String substr);
}
