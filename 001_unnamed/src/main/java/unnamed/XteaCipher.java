package unnamed;

/** XTEA block cipher (64-bit blocks, 32 cycles); MailTextHelper runs it in three passes, one 8-byte key each. */
public final class XteaCipher {
    private static final int DELTA = 0x9E3779B9;
    private final int[] key = new int[4];

    /** Takes the 8 key bytes at offset; they fill both halves of the 128-bit XTEA key. */
    public final void setKey(byte[] data, int offset) {
        for (int i = 0; i < 4; i++) {
            key[i] = readInt(data, offset + (i & 1) * 4);
        }
    }

    public final void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        int v0 = readInt(in, inOff), v1 = readInt(in, inOff + 4), sum = 0;
        for (int i = 0; i < 32; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
        }
        writeInt(v0, out, outOff);
        writeInt(v1, out, outOff + 4);
    }

    public final void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        int v0 = readInt(in, inOff), v1 = readInt(in, inOff + 4), sum = DELTA * 32;
        for (int i = 0; i < 32; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
        }
        writeInt(v0, out, outOff);
        writeInt(v1, out, outOff + 4);
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void writeInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
