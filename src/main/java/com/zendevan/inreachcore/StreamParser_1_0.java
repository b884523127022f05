/*
 * Splits a byte stream into packets one byte at a time. State persists across parse calls, so a
 * packet may span several buffers. The header is a signature, a length byte and a type byte. A
 * complete packet or an oversized header goes to the observer, then the state resets.
 */
package com.zendevan.inreachcore;

class StreamParser_1_0 implements StreamParser
{	
	public StreamParser_1_0( StreamParserObserver observer )
	{
        assert( observer != null );
		m_observer = observer;
	}

    public void parse( byte[] buffer, int buflen ) throws java.lang.NullPointerException
    {
        assert( m_observer != null );
        assert (buffer != null);
        // The asserts run only when assertions are enabled, so this check is what stops a null
        // buffer.
        if( buffer == null )
            throw new NullPointerException("Parse buffer is null.");
        for( int idx = 0; idx < buflen; ++idx )
        {
            byte bval = buffer[idx];

            if (m_state == PARSESTATE_UNKNOWN)
                m_state = PARSESTATE_SIGNATURE;

            switch (m_state)
            {
                case PARSESTATE_SIGNATURE:
                {
                    // The mask clears the low bit, so both 0xCC and 0xCD start a packet; any other
                    // byte here is skipped.
                    if ((bval & PACKET_SIGNATURE_MASK) == PACKET_SIGNATURE)
                    {
                        m_rawdata[m_nextAvailableIndex++] = bval;
                        m_state = PARSESTATE_LENGTH;
                    }
                    break;
                }

                case PARSESTATE_LENGTH:
                {
                    m_rawdata[m_nextAvailableIndex++] = bval;
                    m_state = PARSESTATE_TYPE;
                    break;
                }

                case PARSESTATE_TYPE:
                {
                    m_rawdata[m_nextAvailableIndex++] = bval;

                    // The length is read once all three header bytes are stored; for example a
                    // length of 10 leaves 7 payload bytes to collect.
                    int nLen = PacketUtils.getPacketLength_1_0(m_rawdata);

                    m_payloadRemainder = nLen - HEADER_SIZE_BYTES;
                    m_state = PARSESTATE_PAYLOAD;

                    // A negative remainder drops the header without a report, zero means a
                    // header-only packet, and more than 509 bytes would not fit after the header
                    // in the 512-byte buffer.
                    if (m_payloadRemainder < 0)
                    {
                        //declared length is shorter than the header
                        reset();
                    }
                    else if (m_payloadRemainder == 0)
                    {
                        m_observer.onDCLPacketReceived(m_rawdata, nLen, this);
                        reset();
                    }
                    else if (m_payloadRemainder > MAX_PACKET_BYTES - HEADER_SIZE_BYTES)
                    {
                        //packet overflow
                        m_observer.onDCLPacketBufferOverflow(m_rawdata, this);
                        reset();
                    }
                    break;
                }

                case PARSESTATE_PAYLOAD:
                {
                    m_rawdata[m_nextAvailableIndex++] = bval;
                    m_payloadRemainder--;

                    if (m_payloadRemainder == 0)
                    {
                        int nLen = PacketUtils.getPacketLength_1_0(m_rawdata);
                        // The observer gets the same internal buffer each time, and later bytes
                        // overwrite it, so it must take what it needs before returning.
                        m_observer.onDCLPacketReceived(m_rawdata, nLen, this);
                        reset();
                    }
                    break;
                }
            }
        }
    }


    /**
     * Only the counters are cleared; old bytes stay in the buffer until the next packet overwrites
     * them.
     */
    private void reset()
    {
        m_state = PARSESTATE_UNKNOWN;
        m_payloadRemainder = 0;
        m_nextAvailableIndex = 0;
    }

    private static final int PARSESTATE_UNKNOWN = 0;
	private static final int PARSESTATE_SIGNATURE = 1;
	private static final int PARSESTATE_LENGTH = 2;
	private static final int PARSESTATE_TYPE = 3;
	private static final int PARSESTATE_PAYLOAD = 4;

	private int m_state = PARSESTATE_UNKNOWN;
	private byte[] m_rawdata = new byte[MAX_PACKET_BYTES];
	private int m_nextAvailableIndex = 0;
    private int m_payloadRemainder = 0;
    private StreamParserObserver m_observer = null;
	
	
	//
	// Constants
	//
	public static final byte PACKET_SIGNATURE = (byte) 0xCC;
	public static final byte PACKET_SIGNATURE_MASK = (byte) 0xFE;
	private static final int MAX_PACKET_BYTES = 512;
    private static final int HEADER_SIZE_BYTES = 3;
}
