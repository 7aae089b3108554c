package talk;

/** Unchecked exception of the talk client. */
public class TalkdException extends RuntimeException {

    /** Constructs a TalkdException with no detail message */
    public TalkdException() {
	// Without a detail message, getMessage returns null.
	super();
    }

    /** Constructs a TalkdException with a detail message */
    public TalkdException(String message) {
	super(message);
    }
}
