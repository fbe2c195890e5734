/*
 * Reads fields from a FlatBuffers table in a ByteBuffer: init locates the table and its vtable,
 * offset looks up a field's slot, and the other methods follow stored relative offsets. init must
 * run before any other method.
 */
package app.auth.ui;

import androidx.emoji2.text.flatbuffer.Utf8;

import java.nio.ByteBuffer;

/**
 * Base class for accessing Flatbuffer data.
 */
public abstract class FlatBufferTable {
    protected int tableOffset;
    protected ByteBuffer byteBuffer;
    Utf8 utf8 = Utf8.getDefault();

    private int vtableStart; // the start of the vtable
    private int vtableLength; // the length of the vtable

    protected int indirect(int offset) {
        return offset + byteBuffer.getInt(offset);
    }

    protected int offset(int vtableOffset) {
        int vtable = vtableStart;
        // A slot past the vtable's length means the field is absent and yields 0; with
        // vtableLength 8, slot 10 returns 0.
        return vtableOffset < vtableLength ? byteBuffer.getShort(vtable + vtableOffset) : 0;
    }

    protected void init(int position, ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
        if (byteBuffer != null) {
            tableOffset = position;
            // The table begins with a signed offset back to its vtable, whose first short is the
            // vtable's own byte length.
            vtableStart = position - byteBuffer.getInt(position);
            vtableLength = byteBuffer.getShort(vtableStart);
        } else {
            tableOffset = 0;
            vtableStart = 0;
            vtableLength = 0;
        }
    }

    protected int vector(int offset) {
        offset += tableOffset;
        // The + 4 skips the length prefix that vectorLength reads.
        offset += byteBuffer.getInt(offset) + 4; // data starts after metadata containing the vector byteLength
        return offset;
    }

    protected int vectorLength(int vectorOffset) {
        vectorOffset += tableOffset;
        vectorOffset += byteBuffer.getInt(vectorOffset);
        return byteBuffer.getInt(vectorOffset);
    }
}
