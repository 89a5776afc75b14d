/*
 * Stand-in for the MDX calculation engine: connection settings. The fields are kept so callers
 * can set them; the stand-in reads none of them (facts always come from the cube inputs, and a
 * cell is valued from the fact rows of exactly its members).
 */
package kd.epm.eb.algo.olap;

public class OlapConfig {
    /** Build the fact SQL from the schema automatically. */
    public boolean BUILD_AUTOJOINFACTSQL = true;
    /** A member's own fact rows give its value (no roll-up of descendants). */
    public boolean useSelfData = false;
    /** Allow "for each" evaluation of scoped expressions. */
    public boolean FOREAS = false;
    /** Read the last value of a member. */
    public boolean useLastData = false;
}
