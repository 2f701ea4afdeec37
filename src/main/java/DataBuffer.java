/*
 * Keeps typed values in a Vector indexed by slot number and turns them to bytes and back. Each put
 * boxes its value and stores it at its slot, and each get casts it back, so a slot must be read
 * with the type it was put with. toBytes() writes each non-null slot in ascending order as one
 * slot byte, one tag byte and the value. The byte[] constructor reads that layout until no input
 * is left.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Values in numbered slots, packed to bytes for a record. toBytes() writes each filled slot as its
 * number, a type tag and the value; DataBuffer(byte[]) reads them back into the same slots.
 */
final class DataBuffer {

	private static final byte TYPE_STRING = 0;
	private static final byte TYPE_BOOLEAN = 1;
	private static final byte TYPE_BYTE = 2;
	private static final byte TYPE_INT = 3;

	/**
	 * The index is the slot number; slots never put stay null.
	 */
	private final Vector values = new Vector();

	DataBuffer() {
	}

	DataBuffer(byte[] data) throws IOException {
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		while (input.available() > 0) {
			int slot = input.readByte();
			// A tag other than the three named ones is read as a 4-byte int.
			switch (input.readByte()) {
				case TYPE_STRING:	putString(slot, input.readUTF());	break;
				case TYPE_BOOLEAN:	putBoolean(slot, input.readBoolean());	break;
				case TYPE_BYTE:		putByte(slot, input.readByte());	break;
				default:			putInt(slot, input.readInt());	break;
			}
		}
	}

	// ### PUT ###

	final void putString(int slot, String value) {
		put(slot, value);
	}

	final void putBoolean(int slot, boolean value) {
		put(slot, new Boolean(value));
	}

	final void putByte(int slot, int value) {
		put(slot, new Byte((byte) value));
	}

	final void putInt(int slot, int value) {
		put(slot, new Integer(value));
	}

	private void put(int slot, Object value) {
		// For example, putInt(2, 300) on an empty buffer grows the Vector to size 3 and leaves
		// slots 0 and 1 null; a later put to slot 2 replaces the value.
		if (values.size() <= slot) {
			values.setSize(slot + 1);
		}
		values.setElementAt(value, slot);
	}

	// ### GET ###

	final String getString(int slot) {
		return (String) values.elementAt(slot);
	}

	final boolean getBoolean(int slot) {
		return ((Boolean) values.elementAt(slot)).booleanValue();
	}

	final byte getByte(int slot) {
		return ((Byte) values.elementAt(slot)).byteValue();
	}

	final int getInt(int slot) {
		return ((Integer) values.elementAt(slot)).intValue();
	}

	// ### BYTES ###

	final byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		for (int slot = 0; slot < values.size(); slot++) {
			Object value = values.elementAt(slot);
			// Null slots are written as nothing, so a buffer holding only putInt(2, 300) becomes 6
			// bytes: slot 2, tag 3, then the four bytes of the int.
			if (value == null) {
				continue;
			}
			output.writeByte(slot);
			if (value instanceof String) {
				output.writeByte(TYPE_STRING);
				output.writeUTF((String) value);
			} else if (value instanceof Boolean) {
				output.writeByte(TYPE_BOOLEAN);
				output.writeBoolean(((Boolean) value).booleanValue());
			} else if (value instanceof Byte) {
				output.writeByte(TYPE_BYTE);
				output.writeByte(((Byte) value).byteValue());
			} else {
				output.writeByte(TYPE_INT);
				output.writeInt(((Integer) value).intValue());
			}
		}
		output.close();
		return bytes.toByteArray();
	}
}
