/*
 * An IfFragment under another name; the constructor passes contents and test straight through.
 */
package cn.lornetia.data.influxdb.sqltemplate.script;

public class WhenFragment extends IfFragment {

    public WhenFragment(SqlFragment contents, String test) {
        super(contents, test);
    }
}
