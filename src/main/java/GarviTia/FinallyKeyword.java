/*
 * Runs or generates the children of one script element in order: each child whose keyword is set
 * is cast to Handler and executed or generated, and children without a keyword are skipped.
 */
package GarviTia;

/**
 * The finally keyword: the children a script section runs after its own, whether they failed or
 * not.
 */
public class FinallyKeyword {
  protected final ConfigSource element;

  public FinallyKeyword(ConfigSource element) {
    this.element = element;
  }

  public void execute2(ExpressionContext context) throws SqlException {
    for (ConfigSource child : element.getChildren()) {
      if (child.keyword != null) {
        ((Handler) child.keyword).execute(context);
      }
    }
  }

  public void generate(CodeWriter writer) throws SqlException {
    for (ConfigSource child : element.getChildren()) {
      if (child.keyword != null) {
        ((Handler) child.keyword).generate(writer);
      }
    }
  }
}
