/*
 * Holds an element's name and argument array, and answers index queries that treat missing
 * arguments as empty, so callers need no bounds checks. compare writes its score into a
 * ScoreHolder instead of returning it.
 */
package GarviTia;

/**
 * An input element being matched against template nodes: its name and its arguments.
 */
public class MatchContext {
  private final String name;
  private final String[] arguments;

  public MatchContext(String name, String... arguments) {
    this.name = name;
    this.arguments = arguments;
  }

  public String getName() {
    return name;
  }

  public String[] getArguments() {
    return arguments;
  }

  /** The argument; "" past the last one. */
  public String getArgument(int index) {
    // Only indices past the end are covered; index must not be negative.
    return index < arguments.length ? arguments[index] : "";
  }

  /** 1 when the argument has a value, 0 when it is empty or missing. */
  public int getArgumentType(int index) {
    return getArgument(index).isEmpty() ? 0 : 1;
  }

  /** Scores the node's value against the first argument: 0 when equal, else 1. */
  public void compare(ValueNode node, ScoreHolder score) {
    // The node value goes through String.valueOf, so argument "5" against value 5 scores 0, and a
    // null value compares as "null".
    score.score = getArgument(0).equals(String.valueOf(node.getValue())) ? 0 : 1;
  }
}
