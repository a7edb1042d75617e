/*
 * Named long whose `max` starts equal to its initial value.
 */
package candela.lfresource;

class LFLong {

	public long value = 0;
	public long max = 0;
	public String name;

	public LFLong(String nm, long v) {
		value = v;
		max = v;
		name = nm;
	}

	@Override
	public String toString() {
		return (value + "\t[" + max + "]\t" + name);
	}

}
