package vendor.net;

/** Priority of a request. */
public enum Level {
    LOW, MEDIUM, HIGH
}
