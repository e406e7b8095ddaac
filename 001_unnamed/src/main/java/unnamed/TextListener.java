package unnamed;

/** Callback that receives a text value. */
public interface TextListener {

  void onText(String text);
}
