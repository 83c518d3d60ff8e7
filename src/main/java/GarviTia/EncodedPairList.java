/*
 * Builds an encoded list whose items alternate between key strings and value items. setOrAddPair
 * either replaces the value for an existing key or appends a new pair, and toBytes picks the form
 * from the content size.
 */
package GarviTia;

class EncodedPairList extends EncodedValue  {

  public EncodedPairList() {
    setTag(createLong(116L));
    setForm(193);
  }

  public void setOrAddPair(String key, String value) {
    int count = getCount();
    EncodedValue valueItem = createString(value);
    // The literal text "(null)" is stored as a null item rather than as a string.
    if (StringUtil.isEqual(value, "(null)"))
      valueItem = createNull();

    // Keys sit at even indexes and their values at the following odd index.
    for(int i = 0; i < count; i+=2) {
    	if (getItem(i).getStringValue().equals(key)) {
    		setItem(valueItem, i+1);
    		return;
    	}
    }
    setItem(createString(key), count);
    setItem(valueItem, count + 1);
  }
  
  @Override
  public byte[] toBytes() {
    // Content of 255 bytes or less uses form 193, and anything longer uses 209.
    setForm(getContent().length <= 255 ? 193 : 209); // set the correct form based on length
    return super.toBytes();
  }

}
