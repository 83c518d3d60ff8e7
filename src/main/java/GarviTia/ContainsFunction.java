/*
 * SQL CONTAINS function: returns 1 when the first argument's string form contains the second's,
 * else 0.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

public class ContainsFunction extends FunctionBase {
   public ContainsFunction() {
      super("CONTAINS", 4, 1, 3);
   }

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
      this.validateArgs(args);
      // Null text yields 0 rather than an error, whereas a null search value is rejected below.
      if (this.isNull(args[0])) {
         return 0;
      } else if (this.isNull(args[1])) {
         throw ErrorFactory.create("Function", ErrorFactory.getMessage("The parameter is not a valid value."), new Object[0]);
      } else {
         String text = this.converter.getValueAsString(args[0], null);
         // String.indexOf is case-sensitive: "abcdef" with "cd" gives 1, with "CD" gives 0, and an
         // empty search string always gives 1.
         return text.indexOf(this.converter.getValueAsString(args[1], null)) >= 0 ? 1 : 0;
      }
   }
}
