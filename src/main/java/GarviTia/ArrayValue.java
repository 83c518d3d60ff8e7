package GarviTia;

/**
 * Array value that, when a count is given, yields copies of one source value with the element index set.
 */
class ArrayValue extends DataValue {
	private DataValue source;
	private int count;

	protected ArrayValue(Object data, DataValue source, int count) {
		super(data, DataValue.Kind.Array);

		this.source = source;
		this.count = count;
	}

	private ArrayValue() {

	}

	@Override
	public int size() {
		// A count of -1 means a real array; any other count makes a virtual array of count copies
		// of source.
		if (this.count > -1) {
			return this.count;
		} else {
			return super.size();
		}
	}

	@Override
	public DataValue getElement(int index) {
		if (this.count > -1) {
			// Each call returns a new copy of source with its index set, so callers never share an
			// element. The index is not checked against count.
			DataValue copy = this.source.copy();
			copy.index = index;
			return copy;
		} else {
			return super.getElement(index);
		}
	}

	@Override
	public DataValue copy() {
		ArrayValue ret = new ArrayValue();
		ret.copyFrom(this);
		ret.count = this.count;
		// The copy shares the same source object rather than duplicating it.
		ret.source = this.source;
		return ret;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

}
