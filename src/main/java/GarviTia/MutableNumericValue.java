/*
 * A value node holding a mutable RowValueItem. initialize sets it to the number 0.0 with null
 * data. copy always wraps the raw value in a new NumberValueItem, whatever item type is currently
 * held.
 */
package GarviTia;

class MutableNumericValue extends ValueNode {

	RowValueItem value;
	
	
	public MutableNumericValue()
	{
		super(null);
		reset();
	}
	
	
	@Override
	protected void initialize()
	{
		value = new NumberValueItem(Double.valueOf(0.0));
		setData(null);
	}

	
	@Override
	public ValueNode copy()
	{
		MutableNumericValue copy = new MutableNumericValue();
		copy.setData(getData());
		copy.value = new NumberValueItem(value.getRawValue());			
		return copy;
	}


	public RowValueItem getValue()
	{
		return value;
	}
	
	
	public void setValue(RowValueItem pValue)
	{
		value = pValue;
	}
	
	
}
