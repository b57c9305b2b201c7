/*
 * A TrimFragment fixed to the keyword SET and a one-element comma list, with two null arguments.
 */
package cn.lornetia.data.influxdb.sqltemplate.script;

import java.util.Arrays;
import java.util.List;

public class SetFragment extends TrimFragment {

    private static List<String> suffixList = Arrays.asList(",");

    public SetFragment(SqlFragment contents) {
        super(contents, "SET", null, null, suffixList);
    }
}
