/*
 * Reads a PNG image into memory as its signature plus an ordered list of chunks, lets callers
 * append chunks that hold a Java-serialized DSPublicKey or DSPrivateKey, writes the image back
 * out, and recovers keys by deserializing the matching chunks. Each chunk is parsed and written
 * through its PNGStreamable parts in the fixed order length, type, data, CRC. The signature and
 * the chunk list are the shared state. open fills them, insertKey appends to the list, and write
 * and the extract methods walk it, so open must run before write.
 */
package com.ixvirio.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;

public class Imagery {
    /**
     * Common contract for every on-disk piece: write sends the piece's bytes to the stream, and
     * read fills the piece from the stream, returning a count or value of zero or more on success
     * and a negative code on failure.
     */
    private interface PNGStreamable {
        public void write(BufferedOutputStream bou);

        public int read(BufferedInputStream inStream);
    }

    private class PNGSignature implements PNGStreamable {
        /**
         * The eight fixed bytes that begin a PNG stream; read compares against them and write
         * emits them unchanged.
         */
        private byte[] v = { -119, 80, 78, 71, 13, 10, 26, 10 };

        public PNGSignature() {
        }

        public void write(BufferedOutputStream bou) {
            try {
                bou.write(v);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the number of bytes read, -1 on an I/O error, or -2 minus the index of the first
         * mismatching byte, so a mismatch at byte 0 gives -2 and one at byte 3 gives -5; a short
         * read leaves zeros in b and so also reports a mismatch.
         */
        public int read(BufferedInputStream inStream) {
            byte[] b = new byte[8];
            int read = -1;
            try {
                read = inStream.read(b, 0, 8);
                int f = -1;
                for (int z = 0; z < 8; z++) {
                    if (v[z] != b[z]) {
                        f = z;
                        return -2 - f; // invalid PNG signature
                    }
                }

            } catch (IOException e) {
                read = -1;
            }
            return read;
        }
    }

    /**
     * One PNG chunk held as its four parts; read and both createFrom methods fill the fields, and
     * write needs mType, mLength and mData to be set.
     */
    private class PNGChunk implements PNGStreamable {
        PNGChunkLength mLength;
        PNGChunkType mType;
        PNGChunkData mData;
        PNGCrc mCrc;

        private class PNGChunkLength implements PNGStreamable {
            /**
             * Keeps the four big-endian length bytes alongside their decoded value, so the same
             * bytes can be written back or fed to a checksum.
             */
            private byte[] chunk = new byte[4];
            private long length = -1;

            /**
             * Decodes the four bytes most significant first, so 00 00 00 0D shifts and adds to 13,
             * which is also the return value. A short read returns -2. A length of 2^31 or more
             * turns negative in the int cast, and the chunk reader treats any negative result as
             * failure.
             */
            public int read(BufferedInputStream inStream) {
                int rc = -1;
                length = 0;
                try {
                    rc = inStream.read(chunk, 0, 4);
                    if (rc != 4) {
                        rc = -2; // failed to read value
                    } else {
                        for (int z = 0; z < 4; z++) {
                            length = length << 8;
                            length += (chunk[z] & 0xff);

                        }

                        rc = (int) length;
                    }
                } catch (IOException e) {
                    rc = -1;
                    length = -1;
                }
                return rc;
            }

            public long length() {
                return length;
            }

            public void write(BufferedOutputStream bou) {
                try {
                    bou.write(chunk);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Splits len into four big-endian bytes, so 300 becomes 00 00 01 2C; the length must
             * be set this way before getBytes is used in a checksum or in write.
             */
            public void setLength(int len) {
                length = len;

                long l = length;
                l = (l & 0xff000000);
                l = (l >> 24);
                chunk[0] = (byte) l;

                l = length;
                l = (l & 0xff0000);
                l = (l >> 16);
                chunk[1] = (byte) l;

                l = length;
                l = (l & 0xff00);
                l = (l >> 8);
                chunk[2] = (byte) l;

                l = length;
                l = (l & 0xff);
                chunk[3] = (byte) l;
            }

            public byte[] getBytes() {
                return chunk;
            }
        }

        /**
         * Payload buffer sized from the chunk length before reading; setData replaces it with a
         * copy and updates size to match.
         */
        private class PNGChunkData implements PNGStreamable {
            private byte[] chunk;
            private int size = 0;

            public PNGChunkData(long size) {
                this.size = (int) size;
                chunk = new byte[(int) size];
            }

            /**
             * Loops because a single read may return fewer bytes than asked for. Each pass adds rc
             * to offset until offset reaches size or read returns -1 at end of stream. Returns the
             * bytes gathered if any were read and otherwise the last read result, so a zero-length
             * chunk yields 0 and counts as success, while a stream already at its end for a
             * non-empty chunk yields -1.
             */
            public int read(BufferedInputStream inStream) {
                int rc = -1;
                try {
                    int offset = 0;
                    rc = inStream.read(chunk, offset, size);
                    while (rc > 0) {
                        offset += rc;
                        rc = 0;
                        if (offset < size) {
                            rc = inStream.read(chunk, offset, size - offset);
                        }
                    }

                    if (offset > 0) {
                        rc = offset;
                    }
                } catch (IOException e) {
                    rc = -1;
                }

                return rc;
            }

            public byte[] getData() {
                return chunk;
            }

            public void write(BufferedOutputStream bou) {
                try {
                    bou.write(chunk);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            public void setData(byte[] byteArray) {
                chunk = (byte[]) byteArray.clone();
                size = byteArray.length;
            }
        }

        /**
         * CRC-32 of a chunk. cs holds the value computed by the constructor or setBuffer or, after
         * read, the value stored in the stream.
         */
        private class PNGCrc implements PNGStreamable {
            CRC32 crc = new CRC32();

            long cs = -1;

            /**
             * Checksums only the first four bytes of buf1, then all of buf2, and keeps the result
             * in cs.
             */
            public PNGCrc(byte[] buf1, byte[] buf2) {
                crc.update(buf1, 0, 4);
                crc.update(buf2);
                cs = crc.getValue();
            }

            public void setBuffer(byte[] buf1, byte[] buf2) {
                crc = new CRC32();
                crc.update(buf1);
                crc.update(buf2);
                cs = crc.getValue();
            }

            public boolean isValid(int testCrc) {
                return (testCrc == cs);
            }

            public long getCrc() {
                return cs;
            }

            /**
             * Assembles the stored checksum into cs most significant byte first, replacing the
             * computed one, so bytes 1A 2B 3C 4D give 0x1A2B3C4D; a short read returns -2 and an
             * I/O error returns -1.
             */
            public int read(BufferedInputStream inStream) {
                int rc = -1;

                byte[] chunk = new byte[4];

                try {
                    rc = inStream.read(chunk, 0, 4);
                    if (rc != 4) {
                        rc = -2; // read failure
                    } else {

                        long b1 = chunk[3];
                        long b2 = chunk[2];
                        long b3 = chunk[1];
                        long b4 = chunk[0];

                        b1 &= 0xff;
                        b2 &= 0xff;
                        b3 &= 0xff;
                        b4 &= 0xff;

                        b2 <<= 8;
                        b3 <<= 16;
                        b4 <<= 24;

                        cs = (b1) + (b2) + (b3) + (b4);
                        crc.update((int) cs);
                    }
                } catch (IOException e) {
                    rc = -1;
                }

                return rc;
            }

            /**
             * Emits cs as four big-endian bytes, the reverse of read, so 0x1A2B3C4D is written as
             * 1A 2B 3C 4D; cs is expected in the unsigned 32-bit range that CRC32 produces.
             */
            public void write(BufferedOutputStream bou) {
                byte[] chunk = new byte[4];

                try {
                    long b4 = cs;
                    b4 = (b4 & ~0xffffffL);
                    b4 = (b4 >> 24);

                    long b3 = cs;
                    b3 = (b3 & 0xff0000L);
                    b3 = (b3 >> 16);

                    long b2 = cs;
                    b2 = (b2 & 0xff00L);
                    b2 = (b2 >> 8);

                    long b1 = cs;
                    b1 = (b1 & 0xff);

                    chunk[0] = (byte) b4;
                    chunk[1] = (byte) b3;
                    chunk[2] = (byte) b2;
                    chunk[3] = (byte) b1;

                    bou.write(chunk);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Four-byte chunk name. Following the PNG naming rules, bit 5 (value 32) of each byte,
         * which is set for lowercase ASCII letters, carries one property flag.
         */
        private class PNGChunkType implements PNGStreamable {
            private byte[] chunk = new byte[4];

            PNGChunkType() {

            }

            boolean isAncillary() {
                return ((chunk[0] & 32) == 32);
            }

            boolean isPrivate() {
                return ((chunk[1] & 32) == 32);
            }

            boolean isReserved() {
                return ((chunk[2] & 32) == 32);
            }

            boolean isSafeToCopy() {
                return ((chunk[3] & 32) == 32);
            }

            String getName() {
                return "" + (char) chunk[0] + (char) chunk[1] + (char) chunk[2]
                        + (char) chunk[3];
            }

            void setName(String name) {
                // Names that are not exactly four characters are ignored, leaving the previous
                // bytes in place.
                if (name.length() == 4) {
                    chunk[0] = (byte) name.charAt(0);
                    chunk[1] = (byte) name.charAt(1);
                    chunk[2] = (byte) name.charAt(2);
                    chunk[3] = (byte) name.charAt(3);
                }
            }

            /**
             * For "dsPr", d and s are lowercase, so the chunk is ancillary and private, and r is
             * lowercase, so it is safe to copy; the name must also match exactly, case included.
             */
            boolean isPrivateKey() {
                return isAncillary() && isPrivate() && isSafeToCopy()
                        && getName().compareTo("dsPr") == 0;
            }

            /**
             * Same flag test as isPrivateKey, matched against "dsPu".
             */
            boolean isPublicKey() {
                return isAncillary() && isPrivate() && isSafeToCopy()
                        && getName().compareTo("dsPu") == 0;
            }

            /**
             * Returns 4 on success and -2 on a short read, as at end of stream; an I/O error
             * leaves rc at -1 because the catch block sets nothing.
             */
            public int read(BufferedInputStream inStream) {
                int rc = -1;

                try {
                    rc = inStream.read(chunk, 0, 4);

                    if (rc != 4) {
                        rc = -2; // read failed
                    }
                } catch (IOException e) {

                }
                return rc;
            }

            public void write(BufferedOutputStream bou) {
                try {
                    bou.write(chunk);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds a complete chunk named "dsPu" whose payload is the Java serialization of key.
         * Returns 0 on success, or -1 if serialization fails, in which case the type is set but no
         * data is.
         */
        public int createFrom(DSPublicKey key) {

            mType = new PNGChunkType();
            mType.setName("dsPu");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);

                oos.writeObject(key);

                byte[] ba = baos.toByteArray();
                mData = new PNGChunkData((int) ba.length);
                mData.setData(ba);
            } catch (IOException e) {
                e.printStackTrace();
                return -1; // failed to write object
            }

            // The length is taken from the final payload so its four bytes match what write will
            // emit; the next line checksums those bytes.
            mLength = new PNGChunkLength();
            mLength.setLength(mData.getData().length);
            mCrc = new PNGCrc(mLength.getBytes(), mData.getData());

            return 0; // no error
        }

        /**
         * Same as the public-key variant, but the chunk is named "dsPr".
         */
        public int createFrom(DSPrivateKey key) {

            mType = new PNGChunkType();
            mType.setName("dsPr");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);

                oos.writeObject(key);

                byte[] ba = baos.toByteArray();
                mData = new PNGChunkData((int) ba.length);
                mData.setData(ba);
            } catch (IOException e) {
                e.printStackTrace();
                return -1; // failed to write object
            }

            mLength = new PNGChunkLength();
            mLength.setLength(mData.getData().length);
            mCrc = new PNGCrc(mLength.getBytes(), mData.getData());

            return 0; // no error
        }

        /**
         * Reads length, type, data and CRC in stream order, stopping at the first part that fails,
         * and returns the payload size (which may be 0) or -1. At end of stream the length read
         * fails, and that is how open's loop ends.
         */
        public int read(BufferedInputStream inStream) {
            int rc = -1;

            mLength = new PNGChunkLength();
            if (mLength.read(inStream) >= 0) {
                mType = new PNGChunkType();
                if (mType.read(inStream) >= 0) {
                    if (mType.getName().equalsIgnoreCase("dspu")) {

                    }
                    mData = new PNGChunkData(mLength.length());

                    if (mData.read(inStream) >= 0) {
                        // mCrc is built over the type and payload, then its read replaces cs with
                        // the checksum stored in the file.
                        mCrc = new PNGCrc(mType.chunk, mData.getData());
                        if (mCrc.read(inStream) >= 0) {
                            int crc = (int) mCrc.getCrc();
                            rc = mData.size;
                        } else {
                            rc = -1; // failed to read crc
                        }
                    } else {
                        rc = -1; // failed to read data
                    }
                } else {
                    rc = -1; // failed to read type
                }
            } else {
                rc = -1; // failed to read length
            }

            return rc;
        }

        /**
         * Writes the four parts in stream order and flushes after each one. The CRC is computed
         * afresh over the current type and payload rather than taken from mCrc, so the written
         * checksum covers exactly the type and payload bytes just written.
         */
        public void write(BufferedOutputStream bou) {
            String n = mType.getName();
            mLength.write(bou);
            try {
                bou.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mType.write(bou);
            try {
                bou.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mData.write(bou);
            try {
                bou.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            PNGCrc crc = new PNGCrc(mType.chunk, mData.getData());
            crc.write(bou);
            try {
                bou.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set only by open; write calls it and throws a NullPointerException if open has never run.
     */
    private PNGSignature sig = null;
    /**
     * Chunks in file order; open appends without clearing, so opening twice concatenates the
     * chunks of both images.
     */
    private ArrayList<PNGChunk> data;

    public Imagery() {
        data = new ArrayList<PNGChunk>();
    }

    /**
     * Closing the BufferedInputStream in finally also closes the caller's inStream.
     */
    public void open(InputStream inStream) {
        BufferedInputStream bin = null;
        FileInputStream fin = null;
        boolean fileOpened = false;

        try {
            bin = new BufferedInputStream(inStream);

            sig = new PNGSignature();
            int size = sig.read(bin); // read the PNG signature

            PNGChunk nextChunk = new PNGChunk();
            // Each successfully read chunk is kept and a fresh PNGChunk is made for the next read;
            // the final, failed attempt is discarded.
            while ((size = nextChunk.read(bin)) >= 0) {
                data.add(nextChunk);
                nextChunk = new PNGChunk();
            }
        } finally {
            if (fileOpened) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same chunk-reading loop as open(InputStream) but on a named file; a missing file is only
     * printed, and the chunk list stays unchanged.
     */
    public void open(String filename) {
        FileInputStream fin = null;
        BufferedInputStream bin = null;

        try {
            fin = new FileInputStream(new File(filename));
            bin = new BufferedInputStream(fin);

            sig = new PNGSignature();
            int size = sig.read(bin); // read the PNG signature

            PNGChunk nextChunk = new PNGChunk();
            while ((size = nextChunk.read(bin)) >= 0) {
                data.add(nextChunk);
                nextChunk = new PNGChunk();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the signature and every chunk, in list order, to the named file and replaces its
     * contents; a file that cannot be opened is only printed.
     */
    public void write(String filename) {
        FileOutputStream fou = null;
        BufferedOutputStream bou = null;

        try {
            fou = new FileOutputStream(new File(filename));
            bou = new BufferedOutputStream(fou);

            sig.write(bou);
            for (PNGChunk nextChunk : data) {
                nextChunk.write(bou);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (bou != null) {
                try {
                    bou.flush();
                    bou.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fou != null) {
                try {
                    fou.flush();
                    fou.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends the key chunk after every chunk already held, so for a file just opened it follows
     * the last chunk read.
     */
    public void insertKey(DSPublicKey publicKey) {
        PNGChunk keyChunk = new PNGChunk();
        keyChunk.createFrom(publicKey);
        data.add(keyChunk);
    }

    public void insertKey(DSPrivateKey privateKey) {
        PNGChunk keyChunk = new PNGChunk();
        keyChunk.createFrom(privateKey);
        data.add(keyChunk);
    }

    /**
     * Returns the first chunk named dsPu, in any letter case, whose payload deserializes into a
     * DSPublicKey. Matching chunks that throw IOException or ClassNotFoundException are printed
     * and skipped, and null is returned if none succeed.
     */
    public DSPublicKey extractPublicKey() {
        DSPublicKey key = null;

        for (PNGChunk chunk : data) {
            if (chunk.mType.getName().equalsIgnoreCase("DSPU")) {
                ByteArrayInputStream bais = new ByteArrayInputStream(
                        chunk.mData.getData());
                try {
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    key = (DSPublicKey) ois.readObject();

                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return key;
    }

    /**
     * Same search as extractPublicKey, for chunks named dsPr, returning a DSPrivateKey or null.
     */
    public DSPrivateKey extractPrivateKey() {
        DSPrivateKey key = null;

        for (PNGChunk chunk : data) {
            if (chunk.mType.getName().equalsIgnoreCase("DSPr")) {
                ByteArrayInputStream bais = new ByteArrayInputStream(
                        chunk.mData.getData());
                try {
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    key = (DSPrivateKey) ois.readObject();

                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return key;
    }
}
