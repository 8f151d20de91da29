/**
 * Status entry that counts repeats: construction and each touch bump count and record local time.
 * toLabel formats the time, count, kind and text.
 */
public class StatusMessage {

  String text;
  int kind;
  int count;
  long lastUpdate;

  public int getKind() {
    return kind;
  }

  public void touch() {
    count++;
    lastUpdate = TimeUtil.localTimeMillis();
  }

  public StatusMessage(int kind, String text) {
    this.kind = kind;
    this.text = text;
    touch();
  }

  public TextItem toLabel() {
    // Empty text, or text that starts with a bracket, is replaced for good by the kind's error
    // text.
    if (text == null || text.length() == 0 || text.charAt(0) == '[') {
      text = Labels.errorText(kind);
    }

    WrappedText w = new WrappedText(TimeUtil.formatTime(lastUpdate) + " (" + count +
        ") " + kind + ": " +
        text);
    return w;
  }

}
