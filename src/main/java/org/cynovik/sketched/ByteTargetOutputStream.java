/*
 * Output stream that writes into a caller-supplied byte array from index zero, with getCount
 * reporting the bytes written so far.
 */
package org.cynovik.sketched;

import java.io.ByteArrayOutputStream;

public class ByteTargetOutputStream extends ByteArrayOutputStream
{
    public ByteTargetOutputStream(byte[] initialBuffer)
    {
        super(0);
        buf = initialBuffer;
        count = 0;
    }
    
    public int getCount()
    {
        return count;
    }
}
