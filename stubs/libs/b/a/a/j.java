// Stand-in for the rate prompt library's launch counting mode.
package b.a.a;

public enum j {
    /** Each check counts one launch. */
    INCREMENTAL
}
