/*
 * Byte processor set up by init with CipherParams, fed buffer slices through update and
 * processFinal, and resettable.
 */
package GarviTia;

public interface StreamProcessor {
	
	void reset();

	void update(byte data[], int offset, int len);
	
	void processFinal(byte data[], int offset, int len);
	
	void init(CipherParams parms);

}
