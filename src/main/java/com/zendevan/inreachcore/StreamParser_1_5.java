package com.zendevan.inreachcore;

/**
 * Incremental parser for a byte stream of packets. Each packet has a 5-byte header (signature, two
 * length bytes, flags, type), then a payload, and ends in a 4-byte checksum. Parse state lives in
 * fields, so one packet may span several parse calls.
 */
class StreamParser_1_5 implements StreamParser {

    public StreamParser_1_5(StreamParserObserver observer) {
        assert (observer != null);

        m_observer = observer;
    }

    /**
     * Only the first buflen bytes are consumed. The observer gets the parser's own header or
     * scratch array, which later bytes overwrite. Only packets whose checksum matches are
     * reported.
     */
    @Override
    public void parse(byte[] buffer, int buflen) throws NullPointerException {
        assert (m_observer != null);
        assert (buffer != null);

        if(buffer == null) {
            throw new NullPointerException("Parse buffer is null.");
        }

        for(int i = 0; i < buflen; i++) {
            byte b = buffer[i];

            //  Packet signature
            if(m_state == PARSESTATE_UNKNOWN) {
                // The state changes inside the same iteration, so the current byte is already
                // tested as a signature.
                m_state = PARSESTATE_SIGNATURE;
            }

            switch(m_state) {

                case PARSESTATE_SIGNATURE:
                    // Any other byte is dropped; this is how the parser resynchronizes after noise
                    // or a discarded packet.
                    if(b == PACKET_SIGNATURE) {
                        m_header[0] = b;
                        m_state = PARSESTATE_LENGTH_BYTE_0;
                    }

                    break;

                case PARSESTATE_LENGTH_BYTE_0:
                    m_header[1] = b;
                    m_state = PARSESTATE_LENGTH_BYTE_1;

                    break;

                case PARSESTATE_LENGTH_BYTE_1:
                    m_header[2] = b;
                    m_state = PARSESTATE_FLAGS;

                    break;

                case PARSESTATE_FLAGS:
                    m_header[3] = b;
                    m_state = PARSESTATE_TYPE;

                    break;

                case PARSESTATE_TYPE: {
                    m_header[4] = b;

                    // The length counts the whole packet, including the header and the trailing
                    // checksum.
                    int packetSize = PacketUtils.getPacketLength_1_5(m_header);

                    //  The length includes the header existing our current buffer so subract
                    //  that in order to figure out the number of bytes remaining for payload.
                    m_payloadRemainder = packetSize - HEADER_SIZE_BYTES;

                    m_state = PARSESTATE_PAYLOAD;

                    // A header-only packet (length 5) completes here. The first byte is summed and
                    // compared against header bytes 1 to 4.
                    if(m_payloadRemainder == 0) {

                        // No payload.  All bytes have already been retrieved but the checksum
                        //  needs to be validated to know if the message is ok.
                        if(validateChecksum(m_header, packetSize)) {
                            m_observer.onDCLPacketReceived(m_header, packetSize, this);
                        }

                        reset();
                    }
                    else if(m_payloadRemainder < 0) {
                        //  Length is shorter than the header, discard and resynchronize
                        reset();
                    }
                    else if(m_payloadRemainder > (MAX_PACKET_BYTES - HEADER_SIZE_BYTES)) {
                        //  Buffer overflow
                        m_observer.onDCLPacketBufferOverflow(m_header, this);
                        // Only the state is cleared, so the oversized packet's payload bytes are
                        // then scanned for a new signature.
                        m_state = PARSESTATE_UNKNOWN;
                    }
                    else {
                        //  Reallocate the scratchpad buffer if necessary
                        if((m_rawdata == null) || (m_rawdata.length < packetSize)) {
                            // The array only grows, never shrinks, so the largest packet so far
                            // sets its size, at most 65535 bytes.
                            m_rawdata = new byte[packetSize];
                        }

                        //  Copy what's been accumulated so far into the scratchpad buffer
                        System.arraycopy(m_header, 0, m_rawdata, 0, HEADER_SIZE_BYTES);
                        // The next payload byte goes right after the header bytes.
                        m_nextAvailableIndex = HEADER_SIZE_BYTES;
                    }
                }

                break;

            case PARSESTATE_PAYLOAD:
                m_rawdata[m_nextAvailableIndex++] = b;
                m_payloadRemainder--;

                if(m_payloadRemainder == 0) {
                    //  Last byte received, validate the checksum to make sure we used the correct length
                    int len = PacketUtils.getPacketLength_1_5(m_rawdata);

                    if(validateChecksum(m_rawdata, len)) {
                        m_observer.onDCLPacketReceived(m_rawdata, len, this);
                    }

                    reset();
                }

                break;
            }
        }
    }

    private void reset() {
        m_state = PARSESTATE_UNKNOWN;
        m_payloadRemainder = 0;
        m_nextAvailableIndex = 0;
    }

    /**
     * Sums the first len-4 bytes as little-endian 32-bit words, with int wraparound. It negates
     * the sum (~x + 1 is -x) and compares it to the little-endian int in the last 4 bytes. Returns
     * false when len is 4 or less. Example: len 13 leaves 9 summed bytes: words at 0 and 4, then 1
     * leftover byte at 8.
     */
    private static boolean validateChecksum(byte[] packet, int len) {
        boolean isValid = false;

        if((packet != null) && (len > CHECKSUM_LENGTH)) {

            //  Reduce the length because we only want to compute the raw payload checksum
            //  in order to validate against what is expected to be in the packet as returned
            //  by the remote end.
            //  This is broken into chunks of 4 bytes and added together.
            int checksum = 0;
            int i = 0;

            //  Actual number of payload bytes, read the length and subtract the checksum size
            int payloadsz = len - CHECKSUM_LENGTH;
            // Stops before a partial word. When payloadsz is a multiple of 4, the leftover call
            // below gets length 0 and adds 0.
            while(i < (payloadsz - 3)) {
                checksum += byteBufferToInt(packet, i, payloadsz - i);
                i += 4;
            }

            // Add any leftover padding
            checksum += byteBufferToInt(packet, i, payloadsz % 4);

            // Finish computing the checksum by inverting and adding one.
            checksum = ~checksum + 1;

            // The checksum field is located 4 bytes from the end of the message
            int systemsum = byteBufferToInt(packet, len - CHECKSUM_LENGTH, CHECKSUM_LENGTH);

                // If the system-provided checksum matches the checksum we calculated, all is well, and the
            //  message can be processed as normal.
            if(systemsum == checksum) {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Reads up to 4 bytes at offset as an unsigned little-endian value. Longer lengths are clipped
     * to 4, and len of 0 or less gives 0. Example: bytes 0x34 0x12 give 0x1234.
     */
    private static int byteBufferToInt(byte[] buffer, int offset, int len) {
        int intval = 0;

        if(len > 0 && buffer != null) {
            //  Incoming data is little endian.  Only big endian ints are supported, so
            //  will need to reverse byte order.
            if(len > 4) {
                len = 4;
            }

            for(int i = len - 1; i >= 0; i--) {
                intval = intval << 8;
                intval |= buffer[offset + i] & 0xFF;  //  Interpret as unsigned
            }
        }

        return intval;
    }

    private int m_state = PARSESTATE_UNKNOWN;
    private byte[] m_header = new byte[HEADER_SIZE_BYTES];
    private byte[] m_rawdata = null;
    private int m_nextAvailableIndex = 0;
    private int m_payloadRemainder = 0;
    private StreamParserObserver m_observer = null;

    private static final int PARSESTATE_UNKNOWN = 0;
    private static final int PARSESTATE_SIGNATURE = 1;
    private static final int PARSESTATE_LENGTH_BYTE_0 = 2;
    private static final int PARSESTATE_LENGTH_BYTE_1 = 3;
    private static final int PARSESTATE_FLAGS = 4;
    private static final int PARSESTATE_TYPE = 5;
    private static final int PARSESTATE_PAYLOAD = 6;

    public static final byte PACKET_SIGNATURE = (byte) 0xC0;
    public static final byte PACKET_SIGNATURE_MASK = (byte) 0xFF;
    /**
     * Caps a packet at 65535 bytes, so the payload limit checked above is 65530.
     */
    private static final int MAX_PACKET_BYTES = 0xFFFF;
    private static final int HEADER_SIZE_BYTES = 5;
    private static final int CHECKSUM_LENGTH = 4;
}
