/*
 * Parses each parameter to a double, sorts the values, and returns the middle value or the mean of
 * the two middle values as a formatted string.
 */
package GarviTia;

import java.util.Arrays;

/**
 * A function for getting the median from an array of numbers.
 * */
public class ArrayMedianFunction implements FunctionDefinition {

	@Override
	public String getInfo() {
		return "<rsb:info title='[rss:attr | arraymedian()]' desc='Returns the median of the attribute array elements.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><output desc='A double value.'/></rsb:info>";
	}

	@Override
	public String evaluate(String[] params, String[] extraParams)
			throws SqlException {
		double[] arrayData = null;
		double median = 0.0;
		arrayData = new double[params.length];

		for (int i = 0; params != null && i < params.length; i++)	{
			arrayData[i] = StringUtils2.toDouble(params[i], 0.0);
		}

		Arrays.sort(arrayData);

		// An odd count n picks index (n-1)/2, so 5 values give index 2; an even count averages
		// indices n/2-1 and n/2, so 4 values average indices 1 and 2; 0 values leave 0.0.
		if (arrayData.length % 2 == 1) {
			median = arrayData[(arrayData.length - 1) / 2];
		} else if (arrayData.length > 0) {
			int median_pos1 = arrayData.length / 2;
			int median_pos2 = median_pos1 - 1;
			median = (arrayData[median_pos2] + arrayData[median_pos1]) / 2.0;
		}
		
		return StringUtils2.formatDouble(median);
	}
}
