/*
 * Splits a comma-separated size list into parallel value and type arrays; "100,20%,*" gives values
 * 100, 20, 1 and types 0, 1, 2.
 */
package ice.pilots.html4;

/**
 * A list of frameset sizes such as "100,20%,*": values with types 0 = pixels, 1 = percent,
 * 2 = relative (n*, with * as 1*).
 */
class CoordsList
{
    private final int[] values;
    private final int[] types;

    CoordsList(String list)
    {
        String[] parts = list.split(",");
        values = new int[parts.length];
        types = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            int type = 0;
            if (p.endsWith("%")) {
                type = 1;
                p = p.substring(0, p.length() - 1);
            } else if (p.endsWith("*")) {
                type = 2;
                p = p.substring(0, p.length() - 1);
                if (p.length() == 0)
                    p = "1";
            }
            types[i] = type;
            try {
                values[i] = Integer.parseInt(p.trim());
            } catch (NumberFormatException e) {
                // A number that does not parse falls back to 0, or to 1 for a relative size, so
                // "abc" is 0 pixels and "x*" is 1*.
                values[i] = (type == 2) ? 1 : 0;
            }
        }
    }

    /**
     * Both getters return the arrays themselves, so a caller's changes show up in later calls.
     */
    int[] getListOfValues()
    {
        return values;
    }

    int[] getListOfTypes()
    {
        return types;
    }
}
