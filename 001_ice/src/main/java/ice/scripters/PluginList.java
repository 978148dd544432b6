/*
 * A plugin list for scripts that is always empty: its length is 0, item and namedItem return null,
 * and refresh does nothing. Here only refresh is handled as a method; every other name goes to
 * DynamicList.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

final
class PluginList extends DynamicList {

  PluginList() { }

  protected int getLength() { return 0; }
  protected Object script_item(int index, DynEnv env) { return null; }
  protected Object script_namedItem(String name, DynEnv env) { return null; }
  public void refresh(boolean b) { }

  public String toString() {
    return new StringBuffer()
			.append("[Plugin list: ")
			.append(getLength())
			.append("]")
			.toString();
  }

public Object getDynamicValue(String name, DynEnv env)
{
	if (("refresh").equals(name))
		return env.wrapMethod(this, name);
	return super.getDynamicValue(name, env);
}

public Object execDynamicMethod(String name, Object[] args, DynEnv env)
{
	if (("refresh").equals(name)) {
		// The first argument is converted with env.toBoolean(args, 0) before the empty refresh
		// runs.
		refresh(env.toBoolean(args, 0));
		return env.wrapVoid();
	}
	return super.execDynamicMethod(name, args, env);
}

}
