package talk;

/**
 * This class contains information commun to all talk
 * classes. 
 */
public class TalkInfo {

    /**
      * talk version
      */
    public static final byte TALK_VERSION = 1;    
    
}
