package unnamed;

/** The uids of a page of messages, for paging on from its first or last one. */
public final class MessageIndex {
    public int size;
    private String[] uids;

    public MessageIndex(String[] uids) {
        this.uids = uids == null ? new String[0] : uids;
        this.size = this.uids.length;
    }

    public final String get(int i) {
        return i >= 0 && i < size ? uids[i] : "";
    }

    public final int find(String uid) {
        for (int i = 0; i < size; i++) {
            if (uids[i].equals(uid)) {
                return i;
            }
        }
        return -1;
    }
}
