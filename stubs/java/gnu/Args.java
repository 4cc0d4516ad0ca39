// Stand-in for gnu.Args, the outside command-line reader the programs import
// (not in this repository, served by no registry). A small stand-in written
// from its callers: only the members they use. Arguments are read purely by
// position against a spec that is a run of "+:type:description:" with type
// str, int or flt.
package gnu;

public class Args {
    private final String[] _cmdline;
    private Object[] _values;   // parsed arguments; null until a parse fits

    public Args(String[] cmdline) {
        _cmdline = cmdline;
    }

    /** Reads the command line against spec. Returns this, or null after
        printing a usage line when the command line does not fit the spec. */
    public Args parse(String spec) {
        String[] f = spec.split(":");
        int n = f.length / 3;
        Object[] values = new Object[n];
        boolean fits = (_cmdline.length == n);
        for (int i = 0; fits && i < n; i++) {
            String type = f[3*i + 1], arg = _cmdline[i];
            try {
                if (type.equals("int")) values[i] = Integer.valueOf(arg);
                else if (type.equals("flt")) values[i] = Float.valueOf(arg);
                else values[i] = arg;   // str
            } catch (NumberFormatException x) {
                fits = false;
            }
        }
        if (!fits) {
            StringBuilder usage = new StringBuilder("usage:");
            for (int i = 0; i < n; i++)
                usage.append(" <").append(f[3*i + 2]).append(">");
            System.err.println(usage);
            return null;
        }
        _values = values;
        return this;
    }

    public String getRequiredString(int i) {
        return (String) required(i);
    }

    public int getRequiredInteger(int i) {
        return ((Integer) required(i)).intValue();
    }

    public float getRequiredFloat(int i) {
        return ((Float) required(i)).floatValue();
    }

    private Object required(int i) {
        if (_values == null)
            throw new IllegalStateException("Args: the command line does not fit the spec");
        return _values[i];
    }
}
