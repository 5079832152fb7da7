/*
 * Reads length-prefixed records from a classpath resource. open returns null if the resource is
 * missing. readBytes reads a 4-byte length and then that many bytes, skipEntries jumps over such
 * records, and readImage and readStringArray build on them. loadStrings opens a resource, reads
 * one string array (an int count followed by UTF strings) and closes it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader extends DataInputStream {
public boolean closed = false;

private ResourceReader(InputStream in) {
	super(in);
}

public static ResourceReader open(String name) {
	ResourceReader reader = null;
	try {
		// name.getClass() is String.class, so a relative name would resolve inside java.lang; the
		// path needs a leading '/'.
		InputStream raw = name.getClass().getResourceAsStream(name);
		System.gc();
		if (raw != null)
			reader = new ResourceReader(raw);
	} catch (Exception e) {
	}
	return reader;
}

public byte[] readBytes() throws IOException {
	// The length prefix is a 4-byte int.
	byte bytes[] = new byte[readInt()];
	readFully(bytes);
	return bytes;
}

public void skipEntries(int count) throws IOException {
	// Each skipped entry is its own 4-byte length followed by that many bytes.
	while (count > 0) {
		skipBytes(readInt());
		--count;
	}
}

public Image readImage() throws IOException {
	byte[] data = readBytes();
	return Image.createImage(data, 0, data.length);
}

public String[] readStringArray() throws IOException {
	int count = readInt();
	String[] strings = new String[count];
	for (int i = 0; i < count; ++i) {
		strings[i] = readUTF();
	}
	return strings;
}

public static String[] loadStrings(String path) throws IOException {
	ResourceReader reader = ResourceReader.open(path);
	String[] strings = reader.readStringArray();
	reader.close();
	return strings;
}
}
