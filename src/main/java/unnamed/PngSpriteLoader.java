/*
 * Rebuilds complete PNG images for every frame of a sprite set from two resources: a palette file
 * read whole and a data file holding a frame count, a table of frame offsets and per-frame bodies.
 * loadFrames writes each frame into the one buffer packedData in order: a PNG signature, the
 * stored IHDR chunk, the palette bytes, the frame's image bytes and a trailing chunk. frameOffsets
 * keep the data-file positions, not positions in packedData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PngSpriteLoader {
    private byte[] pltData = null;
    byte[] packedData = null;
    int[] frameOffsets = null;
    int pltLength = 0;

    private int dataSize = 0;

    public int frameCount = 0;

    /**
     * Bytes each rebuilt frame gains besides the palette: 8 signature bytes plus the 12-byte
     * trailing chunk.
     */
    byte headerSize = 20;

    private byte[] pngSignature = {(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10};

    private byte[] iendChunk = {(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68, (byte) -82, (byte) 66, (byte) 96, (byte) -126};

    public final boolean loadFrames(String name) throws IOException {
        InputStream palIn;
        if ((palIn = this.getClass().getResourceAsStream(new StringBuffer().append(name).append(".plt").toString())) == null) {
            return false;
        } else {
            DataInputStream palStream = new DataInputStream(palIn);
            // The palette size comes from available(), so the whole stream is expected to be ready
            // at once.
            this.pltLength = palStream.available();
            this.pltData = new byte[this.pltLength];
            palStream.readFully(this.pltData, 0, this.pltLength);
            palStream.close();

            InputStream packedIn = this.getClass().getResourceAsStream(new StringBuffer()
                    .append(name)
                    .append("_data")
                    .toString());
            DataInputStream dataStream;
            int remaining = (dataStream = new DataInputStream(packedIn))
                    .available() - 4;
            this.frameCount = dataStream.readInt();
            this.frameOffsets = new int[this.frameCount];
            // Bytes left after the 4-byte count and the 4-byte-per-frame offset table.
            this.dataSize = remaining - (this.frameCount << 2);

            int imageDataLength;
            for (int i = 0; i < this.frameCount; ++i) {
                this.frameOffsets[i] = dataStream.readInt();
            }

            this.packedData = new byte[this.dataSize + (this.headerSize + this.pltLength) * this.frameCount];

            for (int i = 0; i < this.frameCount; ++i) {
                // Offsets count from the start of the data file, so the header of (frameCount + 1)
                // * 4 bytes is removed, then each earlier frame's added signature, trailing chunk
                // and palette is added back; with 2 frames, a 30-byte palette and frameOffsets[1]
                // = 100, frame 1 starts at 100 - 12 + 50 = 138.
                int offset = this.frameOffsets[i] - (this.frameCount + 1 << 2) + (this.headerSize + this.pltLength) * i;

                // PNG signature
                System.arraycopy(this.pngSignature, 0, this.packedData, offset, this.pngSignature.length);
                offset += this.pngSignature.length;

                int chunkLength = dataStream.readInt();

                // copy IHDR chunk to data buff as is
                this.packedData[offset] = (byte) (chunkLength >> 24);
                this.packedData[offset + 1] = (byte) (chunkLength >> 16);
                this.packedData[offset + 2] = (byte) (chunkLength >> 8);
                this.packedData[offset + 3] = (byte) chunkLength;
                // Reads the chunk type, chunkLength data bytes and the CRC, hence chunkLength + 8.
                dataStream.readFully(this.packedData, offset + 4, chunkLength + 8);
                offset += chunkLength + 12;

                // copy palette to packed frame data
                System.arraycopy(this.pltData, 0, this.packedData, offset, this.pltData.length);
                offset += this.pltData.length;

                if (i == this.frameCount - 1) {
                    // The 25 subtracted matches a stored IHDR of 4 length bytes plus 21 bytes read
                    // when chunkLength is 13; the last frame runs to the end of dataSize.
                    imageDataLength = this.dataSize - (this.frameOffsets[i] - (this.frameCount + 1 << 2)) - 24
                            - 1;
                    dataStream.readFully(this.packedData, offset, imageDataLength);
                } else {
                    imageDataLength = this.frameOffsets[i + 1] - this.frameOffsets[i] - 24 - 1;
                    dataStream.readFully(this.packedData, offset, imageDataLength);
                }

                // Written right after the image bytes, filling the 12 bytes reserved by
                // headerSize.
                System.arraycopy(this.iendChunk, 0, this.packedData, offset + imageDataLength, this.iendChunk.length);
            }

            dataStream.close();
            return true;
        }
    }
}
