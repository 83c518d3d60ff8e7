/*
 * Every script element's keyword implements this, and parents such as FinallyKeyword drive their
 * children through it.
 */
package GarviTia;

/**
 * A script keyword: the object built for one element of a script tree. execute runs it, generate
 * writes it as code through a CodeBuilder.
 */
public interface Handler {
  void execute(ExpressionContext context) throws SqlException;

  void generate(CodeBuilder builder) throws SqlException;

  String getName();
}
