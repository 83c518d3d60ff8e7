/*
 * Keeps a 256-word state (mem), a 256-word output buffer (results) and three running registers a,
 * b and c. processWords rebuilds all of them from a seed and fills results once. nextWord then
 * hands out the buffer word by word and calls isaac to refill it when it runs empty. The words
 * returned depend only on the seed and on how many words have already been read.
 */
package GarviTia;

/**
 * Word-oriented key stream. Its callers do not name the generator: ISAAC (Bob Jenkins, 1996), the
 * standard 32-bit word generator seeded from an int[] of up to 256 words. processWords reseeds it
 * with the given words; without a seed the seed is all zero.
 */
public abstract class WordKeyStream {
  private final int[] mem = new int[256];
  private final int[] results = new int[256];
  private int a;
  private int b;
  private int c;
  private int count;

  public WordKeyStream() {
    this(new int[0]);
  }

  public WordKeyStream(int[] seed) {
    processWords(seed);
  }

  /** The next word: the results of each round are taken from the last to the first. */
  public int nextWord() {
    if (count == 0) {
      isaac();
      count = 256;
    }
    // The first word after seeding is results[255] and the 256th is results[0]; the call after
    // that runs a new round.
    return results[--count];
  }

  public void processWords(int[] words) {
    java.util.Arrays.fill(results, 0);
    // Seed words past the 256th are ignored, and a shorter seed leaves the rest of results at 0.
    System.arraycopy(words, 0, results, 0, Math.min(words.length, 256));
    a = b = c = 0;
    int[] s = new int[8];
    // s starts as eight copies of one constant and is mixed four times before any seed word
    // enters.
    java.util.Arrays.fill(s, 0x9e3779b9);
    for (int i = 0; i < 4; i++) mix(s);
    // The first pass folds the seed into s eight words at a time, and the second folds in mem as
    // the first pass left it. s is not reset between the passes.
    for (int pass = 0; pass < 2; pass++) {
      int[] src = pass == 0 ? results : mem;
      for (int i = 0; i < 256; i += 8) {
        for (int j = 0; j < 8; j++) s[j] += src[i + j];
        mix(s);
        System.arraycopy(s, 0, mem, i, 8);
      }
    }
    // One round runs right away, so results already holds output; count 256 marks none of it as
    // read.
    isaac();
    count = 256;
  }

  private void isaac() {
    // c counts the rounds, and b grows by c each round.
    b += ++c;
    for (int i = 0; i < 256; i++) {
      int x = mem[i];
      switch (i & 3) {
        case 0: a ^= a << 13; break;
        case 1: a ^= a >>> 6; break;
        case 2: a ^= a << 2; break;
        default: a ^= a >>> 16; break;
      }
      a += mem[(i + 128) & 255];
      // (x >>> 2) & 255 picks a state word from bits 2 to 9 of x: x = 1028 gives 257 & 255 = 1.
      int y = mem[(x >>> 2) & 255] + a + b;
      mem[i] = y;
      // In the same way, bits 10 to 17 of y pick the word that is added to x: y = 2048 gives 2.
      b = mem[(y >>> 10) & 255] + x;
      results[i] = b;
    }
  }

  private static void mix(int[] s) {
    s[0] ^= s[1] << 11; s[3] += s[0]; s[1] += s[2];
    s[1] ^= s[2] >>> 2; s[4] += s[1]; s[2] += s[3];
    s[2] ^= s[3] << 8; s[5] += s[2]; s[3] += s[4];
    s[3] ^= s[4] >>> 16; s[6] += s[3]; s[4] += s[5];
    s[4] ^= s[5] << 10; s[7] += s[4]; s[5] += s[6];
    s[5] ^= s[6] >>> 4; s[0] += s[5]; s[6] += s[7];
    s[6] ^= s[7] << 8; s[1] += s[6]; s[7] += s[0];
    s[7] ^= s[0] >>> 9; s[2] += s[7]; s[0] += s[1];
  }
}
