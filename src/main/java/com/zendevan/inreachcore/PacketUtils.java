/*
 * Reads the protocol version and total length from the header of a framed packet. getPacketType
 * matches the first byte against each parser's signature under its mask, testing 1.5 before 1.0.
 * getPacketLength calls the matching decoder and returns 0 for an empty array or an unknown type.
 */
package com.zendevan.inreachcore;

final class PacketUtils
{
    public static final int PACKETTYPE_UNKNOWN          = 0;
    public static final int PACKETTYPE_INREACH_1_0      = 1;
    public static final int PACKETTYPE_INREACH_1_5      = 2;

    public static int getPacketLength(byte[] packet)
    {
        assert(packet != null);
        if(packet == null || packet.length == 0)
        {
            return 0;
        }

        int packetLength    = 0;
        int packetType      = getPacketType(packet);
        if(packetType == PACKETTYPE_INREACH_1_0)
        {
            packetLength = getPacketLength_1_0(packet);
        }
        else if(packetType == PACKETTYPE_INREACH_1_5)
        {
            packetLength = getPacketLength_1_5(packet);
        }

        return(packetLength);
    }

    /**
     * Decodes a 9-bit length: the low bit of byte 0 is bit 8, and byte 1 supplies bits 0 to 7. For
     * example, a low bit of 1 and byte 1 of 0x2C give 256 + 44 = 300. Masking with 0xff stops
     * negative bytes from sign-extending.
     */
    public static int getPacketLength_1_0(byte[] packet)
    {
        assert(packet.length >= 3);

        int curByte;
        int packetLength = 0;

        // 00000001 11111111
        curByte = 0xff & packet[0];
        packetLength = curByte & 0x01;
        packetLength = packetLength << 8;
        curByte = 0xff & packet[1];
        packetLength = packetLength | curByte;
        return(packetLength);
    }

    /**
     * Decodes a 16-bit little-endian length from bytes 1 and 2: byte 1 = 0x34 and byte 2 = 0x12
     * give 0x1234 = 4660, and the seeded packet's 12 and 0 give 12.
     */
    public static int getPacketLength_1_5(byte[] packet)
    {
        assert(packet.length == 5);

        int curByte;
        int packetLength = 0;

        // Little Endian
        // 11111111 11111111
        curByte = 0xff & packet[2];
        packetLength = curByte << 8;

        curByte = 0xff & packet[1];
        packetLength = packetLength | curByte;
        return packetLength;
    }

    public static int getPacketType(byte[] packet)
    {
        if(packet == null || packet.length == 0)
        {
            return PACKETTYPE_UNKNOWN;
        }
        else if((packet[0] & StreamParser_1_5.PACKET_SIGNATURE_MASK) == StreamParser_1_5.PACKET_SIGNATURE)
        {
            return PACKETTYPE_INREACH_1_5;
        }
        else if((packet[0] & StreamParser_1_0.PACKET_SIGNATURE_MASK) == StreamParser_1_0.PACKET_SIGNATURE)
        {
            return PACKETTYPE_INREACH_1_0;
        }

        return PACKETTYPE_UNKNOWN;
    }
}
