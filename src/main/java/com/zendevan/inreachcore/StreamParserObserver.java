/*
 * Receives each finished packet or oversized header from a parser, along with that parser.
 */
package com.zendevan.inreachcore;

interface StreamParserObserver
{
    void onDCLPacketReceived( byte[] buffer, int packetByteCount, StreamParser parser );
    void onDCLPacketBufferOverflow( byte[] buffer, StreamParser parser );
}
