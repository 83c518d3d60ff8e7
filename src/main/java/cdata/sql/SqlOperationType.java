/*
 * Operator kinds for binary arithmetic, concatenation and bitwise AND expressions.
 */
package cdata.sql;

/** Operators of a SqlOperationExpression: + - * / % || &. */
public enum SqlOperationType {
    PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, CONCAT, BitwiseAND
}
