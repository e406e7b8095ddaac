package unnamed;

import java.util.Vector;

/** One page of a message body being read: pages of MessageStore.PAGE bytes of the body part. */
public final class PageInfo {
    /** -1 paging back, 1 paging on, 0 first page. */
    public int direction;
    /** Start of each page in the body; offsets[total] is the body size. */
    public int[] offsets;
    /** Pages shown at once. */
    public int pageSize = 1;
    /** Index of the (first) page shown. */
    public int offset;
    /** Pages of the body. */
    public int total;
    /** Size of the body. */
    public int bodySize;
    /** The text of the page(s) shown. */
    public Vector pageTexts;
}
