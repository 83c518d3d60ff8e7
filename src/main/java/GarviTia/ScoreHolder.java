/*
 * Holds the score of a comparison in a package-visible field that the code making the comparison
 * writes and getScore reads.
 */
package GarviTia;

/**
 * The score of a comparison: 0 is an exact match, higher is worse.
 */
public class ScoreHolder {
  int score;

  public int getScore() {
    return score;
  }
}
