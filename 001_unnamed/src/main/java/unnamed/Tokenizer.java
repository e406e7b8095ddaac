/*
 * Splits text on a literal delimiter string, one token per nextToken call, moving position past
 * each match. hasMore turns false only after a call finds no further delimiter and returns the
 * remaining tail.
 */
package unnamed;

/**
 * Very Basic Implementation of a tokenizer class
 */
public final class Tokenizer {

  private String delimiter;
  private String text;
  private int position = 0;
  private int matchIndex = 0;

  public Tokenizer(String text, String delimiter) {
    this.text = text;
    this.delimiter = delimiter;
  }
  
  public final boolean hasMore() {
    return (matchIndex != -1);
  }
  
  public final String nextToken() {

    matchIndex = text.indexOf(delimiter, position);
    if (matchIndex == -1) {
      return text.substring(position);
    }
    else {

      String token = text.substring(position, matchIndex);
      position = matchIndex + delimiter.length();
      return token;
    }
  }
}
