/*
 * Loads a tree of schema nodes from a binary file. The file holds a two-byte signature followed by
 * nodes serialized depth-first, each made of length-prefixed strings, a column list and a child
 * count. loadFile resets the ParseContext and stores the root in it. The node and column readers
 * pull every string and integer through readString and readInt, which share one four-byte buffer
 * held on the instance. While names are resolved, every distinct prefix and context pair is
 * gathered in tableRefs, and that vector is passed to each node built. Any failure surfaces as
 * DecodeException.
 */
package GarviTia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class FileSchemaReader
{
    /**
     * Scratch space filled by every readInt call.
     */
    private byte[] intBuffer = new byte[4];
    /**
     * Holds TableRef entries without duplicates. The same vector is given to every SchemaNode
     * constructor.
     */
    private Vector tableRefs = new Vector();

    static final int INT_BYTES = 4;

    public FileSchemaReader()
    {
    }

    public void loadFile(ParseContext parseContext, String filename) throws DecodeException
    {
        InputStream input = null;
        try
        {
            input = new FileInputStream(new File(filename));
            // The signature is checked before the context is reset, so a file with a bad signature
            // leaves the ParseContext as it was.
            checkSignature(input);

            parseContext.reset();
            parseContext.setLoaded(true);

            parseContext.root = readNode(input, parseContext, null);
        }
        catch (Exception e)
        {
            // Wraps I/O errors, format errors, and the DecodeException raised by checkSignature
            // alike.
            throw new DecodeException(e);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    // A failure while closing is ignored so that it does not replace the result or
                    // an earlier exception.
                    input.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    private void checkSignature(InputStream input) throws IOException
    {
        byte[] buffer = new byte[2];
        // A file shorter than two bytes fails the same way as one whose two bytes differ from the
        // expected pair.
        boolean ok = input.read(buffer, 0, buffer.length) == buffer.length;
        if (ok)
        {
            ok = buffer[0] == 7 && buffer[1] == 2;
        }

        if (!ok)
        {
            throw new DecodeException(204, "Invalid signature found in file");
        }
    }

    private SchemaNode readNode(InputStream input, ParseContext parseContext, SchemaNode parent) throws IOException
    {
        // Node layout, in order: full name, SQL text used as the resolution context, URL, columns,
        // child count, then that many child nodes.
        String fullName = readString(input);
        String sqlText = readString(input);
        ResourceName name = readQualifiedName(parseContext, fullName, sqlText);
        String url = readString(input);

        Vector columns = readColumns(input, parseContext);
        SchemaNode node = new SchemaNode(parent, name, columns, tableRefs, 0, 0, parseContext, -1);
        // The URL is appended to the node's text buffer.
        node.text.append(url);

        int count = readInt(input);
        // A zero or negative child count yields no children.
        for (int i = 0; i < count; i++)
        {
            SchemaNode child = readNode(input, parseContext, node);
            node.addChild(child);
        }

        return node;
    }

    private Vector readColumns(InputStream input, ParseContext parseContext) throws IOException
    {
        // A negative count is rejected; a count of zero gives an empty vector.
        int count = readInt(input);
        if (count < 0)
        {
            throw new IOException("Invalid column count in file");
        }
        Vector columns = new Vector();
        for (int i = 0; i < count; i++)
        {
            ColumnDef column = readColumn(input, parseContext);
            columns.add(column);
        }
        return columns;
    }

    private ColumnDef readColumn(InputStream input, ParseContext parseContext) throws IOException
    {
        // Column layout, in order: full name, context string, info string.
        String fullName = readString(input);
        String context = readString(input);
        ResourceName name = readQualifiedName(parseContext, fullName, context);

        String info = readString(input);
        return new ColumnDef(name.name, name.path, name.prefix, info);
    }

    private String readString(InputStream input) throws IOException
    {
        String result = "";
        int size = readInt(input);
        if (size < 0)
        {
            throw new IOException("Invalid string length in file");
        }
        if (size == 0)
        {
            result = "";
        }
        else
        {
            // Bytes are read in chunks of at most 8192, so a large declared size is not allocated
            // up front. For example, a size of 20000 reads chunks of 8192, 8192 and 3616.
            int chunkSize = Math.min(size, 8192);
            ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int remaining = size;
            while (remaining > 0)
            {
                int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
                // If the stream ends early, the loop stops and whatever bytes were read are
                // decoded.
                if (n < 0)
                {
                    break;
                }
                out.write(chunk, 0, n);
                remaining -= n;
            }
            byte[] buffer = out.toByteArray();
            result = BinaryUtils.bytesToString(buffer, 0, buffer.length);
        }

        return result;
    }

    private ResourceName readQualifiedName(ParseContext parseContext, String fullName, String context) throws IOException
    {
        String name = fullName;
        String prefix = "";
        // The name is split at the first colon only when that colon is not the first character.
        // For example, "db:Orders" gives prefix "db" and name "Orders", while ":Orders" keeps the
        // whole string as the name with an empty prefix.
        int index = fullName.indexOf(':');
        if (index > 0)
        {
            prefix = fullName.substring(0, index);
            name = fullName.substring(index + 1);
        }

        addTableRef(prefix, context);
        // The unsplit full name is passed along with its parts.
        return parseContext.resolveName(fullName, prefix, name, context);
    }

    private void addTableRef(String prefix, String url)
    {
        boolean found = false;
        // Linear scan for an entry with the same prefix and URL. A pair that is already present is
        // not added again.
        for (int i = 0; i < tableRefs.size(); i++)
        {
            TableRef ref = (TableRef)tableRefs.get(i);
            if (!prefix.equals(ref.getPrefix()) || !url.equals(ref.getUrl()))
            {
                continue;
            }

            found = true;
            break;
        }

        if (!found)
        {
            TableRef ref = new TableRef(url, prefix);
            tableRefs.add(ref);
        }
    }

    private int readInt(InputStream input) throws IOException
    {
        int offset = 0;
        // Loops because read may return fewer bytes than requested. If the stream ends partway
        // through an integer, an IOException is thrown. Byte order is decided by
        // BinaryUtils.bytesToInt.
        while (offset < INT_BYTES)
        {
            int n = input.read(intBuffer, offset, INT_BYTES - offset);
            if (n < 0)
            {
                throw new IOException("Unexpected end of file");
            }
            offset += n;
        }
        return BinaryUtils.bytesToInt(intBuffer, 0, INT_BYTES);
    }
}
