package GarviTia;

public class RadiansFunction extends FunctionBase implements Formatter {
    
    @Override
    public String getInfo() {
        return "<rsb:info title='RADIANS "
          + "( float_expression )' desc='Returns the angle in radians of the angle in degrees.'>"
        + "<ns prefix=SqlMath "
      + "       name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The degrees of the angle as a float expression.' required='true' /><output desc='The angle in radians.' xs:type='double'/></rsb:info>";
    }
    
    @Override
    public String evaluate(String[] vals) throws FileSystemException {
        // Values after the first are ignored.
        if (vals.length < 1) {
            throw ExceptionFactory2.create("RADIANS", "You must set one parameter.", new Object[0]);
        }
        double[] dec = new double[1];
        // If reportInvalidArgument returns without throwing, dec[0] is still 0.0, so the result is
        // the conversion of zero.
        if (!MathHelper.tryParseDouble(vals[0], dec)) {
            MathHelper.reportInvalidArgument("RADIANS", vals[0]);
        }
        return MathHelper.toRadians(dec[0]) + "";
    }
}
