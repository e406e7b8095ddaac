/*
 * Callback that receives a typed result with a message, content, data and a session.
 */
package unnamed;

public interface ResultListener {

    void onResult(int resultType, String message, ContentFactory content, Object data, Cell session);
}
