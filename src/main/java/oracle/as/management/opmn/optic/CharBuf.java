/*
 * A growable char buffer: callers write into buf after nused, then record the count with advance
 * or setUsed, which keeps nleft equal to buf.length minus nused; reserve grows the array when
 * fewer free slots remain than requested.
 */
package oracle.as.management.opmn.optic;

public final class CharBuf
{
    public char[] buf;
    public int    nused;
    public int    nleft;

    public CharBuf(int startSize)
    {
        nused    = 0;
        nleft    = startSize;
        buf      = new char[nleft];
    }

    public void reserve(int nbytesSpare)
    {
        if (nleft < nbytesSpare)
        {
            // New length is nused plus the spare count, so exactly nbytesSpare slots are left
            // free; e.g. nused 10, reserve(8) gives length 18 and nleft 8.
            char[] tmpbuf
                    = new char[nused + nbytesSpare];
            //  copy the old buf contents into the new space
            System.arraycopy(buf, 0, tmpbuf, 0, nused);
            buf     = tmpbuf;
            //  that's our new buffer, so record the still-available number of
            //  bytes
            nleft   = buf.length - nused;
        }
    }

    public void advance(int nbytesAdd)
    {
        if (nbytesAdd > 0)
        {
            nused += nbytesAdd;
            nleft =  buf.length - nused;
        }
    }

    public void setUsed(int nbytesUsed)
    {
        if (nbytesUsed >= 0)
        {
            nused = nbytesUsed;
            nleft = buf.length - nused;
        }
    }

    public void advance(int nbytesAdd, int nbytesSpare)
    {
        if (nbytesAdd > 0)
        {
            advance(nbytesAdd);
            // Grows only once the advance has filled the array.
            if (nleft <= 0)
                reserve(nbytesSpare);
        }
    }

    @Override
    public String toString()
    {
        // Only the nused filled chars are returned, not the spare capacity.
        return new String(buf, 0, nused);
    }
}
