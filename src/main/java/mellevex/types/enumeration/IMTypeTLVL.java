/*
 * Final enumeration of four level names, each also a public constant; enumValues returns the
 * shared LEVELS array itself.
 */
package mellevex.types.enumeration;

public final class IMTypeTLVL extends IMTypeEnum  {
    public final static String STUDY = "STUDY";
    public final static String OBJECT = "OBJECT";
    public final static String ADMIN = "ADMIN";
    public final static String OTHER = "OTHER";
    
    public final static String[] LEVELS = { STUDY, OBJECT, ADMIN, OTHER };

    public String[] enumValues() {
	return LEVELS;
    }
}
