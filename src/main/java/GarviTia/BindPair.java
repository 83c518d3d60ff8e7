/*
 * Pairs a coder's input index with the output index that feeds it.
 */
package GarviTia;

/**
 * Joins a coder's input stream to another coder's output stream inside a 7z folder.
 */
class BindPair
{
	public int inIndex;
	public int outIndex;
}
