/*
 * Fixed-size set of bits packed 32 to an int word, with bit i held at position i & 31 of word i >>
 * 5. setSize allocates enough words for the size and keeps the low words when it resizes. The bulk
 * operations walk this set's words against another set with at least as many. writeTo stores the
 * size followed by every word, and readFrom reads them back in that order, so a set written by one
 * is restored by the other.
 */
package billiards;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IntBitSet {
    private int size = 0;
    private int[] bits = null;

    public IntBitSet(int size) {
        this.setSize(size);
    }

    public String toString() {
        String result = new String();
        if (this.bits != null) {
            // Prints the highest word first, each converted by FixedMath.toBitString with width 32
            // and followed by a space.
            for(int i = this.bits.length - 1; i >= 0; --i) {
                result =
                        result.concat(FixedMath.toBitString(this.bits[i],32))
                                .concat(" ");
            }
        }

        return result;
    }

    public void setSize(int newSize) {
        if (this.size != newSize) {
            this.size = newSize;
            int i = 0;
            int wordCount, copyCount;
            if (newSize > 0) {
                // Rounds up to whole words. For example, 32 bits give 31 / 32 + 1 = 1 word and 33
                // bits give 2.
                wordCount = (newSize - 1) / 32 + 1;
            } else {
                // A size of zero or less leaves no word array at all.
                wordCount = 0;
                this.bits = null;
            }

            if (wordCount > 0) {
                int[] newBits = new int[wordCount];
                // Copies only the words both arrays have, so growing keeps every bit and shrinking
                // keeps the low words. Bits above the new size in the last kept word are not
                // cleared.
                copyCount = wordCount < ( this.bits != null ? this.bits.length : 0)  ? wordCount : (this.bits != null ? this.bits.length : 0);

                for(i = 0; i < copyCount; ++i) {
                    newBits[i] = this.bits[i];
                }

                this.bits = newBits;
            }

        }
    }

    public void clearAll() {
        for(int i = 0; i < this.bits.length; ++i) {
            this.bits[i] = 0;
        }

    }

    public void setBit(int i) {
        // For example, bit 37 is bit 5 of word 1. Nothing checks i against size, so i must stay
        // below 32 times the word count.
        this.bits[i >> 5] |= 1 << (i & 31);
    }

    public boolean getBit(int i) {
        return (this.bits[i >> 5] & 1 << (i & 31)) != 0;
    }

    public void clearBit(int i) {
        this.bits[i >> 5] &= ~(1 << (i & 31));
    }

    /**
     * Overwrites the low words without resizing, so srcBits must be no longer than the current
     * word array.
     */
    public void setWords(int[] srcBits) {
        for(int i = 0; i < srcBits.length; ++i) {
            this.bits[i] = srcBits[i];
        }

    }

    /**
     * Returns the live array, so writes through it change this set.
     */
    public int[] getWords() {
        return this.bits;
    }

    public int getSize() {
        return this.size;
    }

    public boolean anyBitSet() {
        for(int i = 0; i < this.bits.length; ++i) {
            if (this.bits[i] != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans bit by bit from from up to size, and returns -1 when no bit there is set.
     */
    public int nextSetBit(int from) {
        for(int i = from; i < this.size; ++i) {
            if (this.getBit(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The other set must have at least as many words as this one.
     */
    public void andWith(IntBitSet otherBitSet) {
        int[] otherBits = otherBitSet.getWords();

        for(int i = 0; i < this.bits.length; ++i) {
            this.bits[i] &= otherBits[i];
        }

    }

    public void xorWith(IntBitSet otherBitSet) {
        int[] otherBits = otherBitSet.getWords();

        for(int i = 0; i < this.bits.length; ++i) {
            this.bits[i] ^= otherBits[i];
        }

    }

    /**
     * Leaves (this ^ other) & other, which is the bits set in other and clear here. For example,
     * 1100 with 1010 gives 0010.
     */
    public void combineWith(IntBitSet otherBitSet) {
        this.xorWith(otherBitSet);
        this.andWith(otherBitSet);
    }

    /**
     * Resizes to the stored count first, so the loop reads exactly the number of words writeTo
     * wrote for that size.
     */
    public void readFrom(DataInputStream dis) throws IOException {
        this.setSize(dis.readInt());

        for(int i = 0; i < this.bits.length; ++i) {
            this.bits[i] = dis.readInt();
        }

    }

    public void writeTo(DataOutputStream dos) throws IOException {
        dos.writeInt(this.size);

        for(int i = 0; i < this.bits.length; ++i) {
            dos.writeInt(this.bits[i]);
        }

    }
}
