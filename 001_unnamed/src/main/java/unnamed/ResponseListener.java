package unnamed;

/**
 * Receives queue message responses.
 *
 */
public interface ResponseListener {

  /**
   * Called when a response is received.
   *
   * @param message Response text.
   * @param status Response status code.
   * @param obj Response object extracted.
   * @param parameter Object passed as a parameter.
   */
  public void onResult(String message, int status, ContentFactory obj,
      Object parameter);
}
